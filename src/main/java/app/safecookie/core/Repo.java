package app.safecookie.core;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Data repository — every cross-module feature on top of {@link Store}
 * (services, config, cookies, 2FA, saved logins, the PIN, pairing, password
 * health, sessions, CSV import and backups).
 */
public final class Repo {

    private Repo() {}

    // ── Generic helpers ──────────────────────────────────────────────────────

    private static double nowSec() { return System.currentTimeMillis() / 1000.0; }

    // ── Built-in default services ────────────────────────────────────────────
    // Seeded on first run, when the services table is empty.

    public static List<Map<String, Object>> defaultServices() {
        return new ArrayList<>(List.of(Json.obj(
                "id", "youtube", "name", "SafeCookie",
                "domain", ".home.example", "url", "https://home.example",
                "icon", "SC",
                "desc", "Welcome to SafeCookie app <3")));
    }

    /** Optional callback run after {@link #saveServices}. */
    public static Runnable servicesChanged = null;

    /* PIN and remember-this-computer limits. */
    public static final int PIN_LEN       = 6;         // exactly six digits
    public static final int PIN_MAX_TRIES = 3;         // wrong entries before the lock
    public static final int PIN_LOCK_SECS = 600;       // 10-minute cooldown
    public static final int REMEMBER_MAX_MIN = 15;

    // ── Services ─────────────────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> loadServices() {
        List<String> rows = Store.values("services");
        // An empty table is seeded without firing servicesChanged. A new default list is returned,
        // so the caller cannot change the one that was saved.
        if (rows.isEmpty()) { saveServicesQuiet(defaultServices()); return defaultServices(); }
        List<Map<String, Object>> out = new ArrayList<>();
        // Rows that fail to parse are dropped instead of failing the whole load.
        for (String r : rows) try { out.add(Json.parseObject(r)); } catch (Exception ignored) {}
        return out;
    }

    /** Save every service without running the {@link #servicesChanged} callback. */
    private static void saveServicesQuiet(List<Map<String, Object>> services) {
        Map<String, String> m = new LinkedHashMap<>();
        for (Map<String, Object> s : services) m.put(Json.str(s.get("id")), Json.write(s));
        Store.putAll("services", m, true);
    }

    public static void saveServices(List<Map<String, Object>> services) {
        saveServicesQuiet(services);
        // An error in the callback is swallowed, so the save still counts as done.
        try { if (servicesChanged != null) servicesChanged.run(); } catch (Exception ignored) {}
    }

    // ── Config (plain JSON rows) ─────────────────────────────────────────────

    public static Map<String, Object> loadCfg() {
        Map<String, Object> cfg = Json.obj("dev_name", "Alex Sample",
                "dev_email", "alex@home.example", "startup", false,
                "capture_protection", true);
        for (Map.Entry<String, String> e : Store.all("config").entrySet())
            try { cfg.put(e.getKey(), Json.parse(e.getValue())); } catch (Exception ex) { cfg.put(e.getKey(), e.getValue()); }
        return cfg;
    }

    public static void saveCfg(Map<String, Object> cfg) {
        Map<String, String> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : cfg.entrySet()) m.put(e.getKey(), Json.write(e.getValue()));
        Store.putAll("config", m, false);
    }

    /** Remove a stored config key outright. */
    public static void deleteCfgKey(String key) { Store.delete("config", key); }

    // ── Cookies (one JSON row per key) ───────────────────────────────────────

    public static void saveCookies(String host, List<Object> cookies) {
        Store.put("cookies", host, Json.write(cookies));
    }

    public static List<Object> loadCookies(String host) {
        String raw = Store.get("cookies", host);
        // null means either that no row exists or that the row could not be parsed.
        if (raw == null) return null;
        try { return Json.asList(Json.parse(raw)); } catch (Exception e) { return null; }
    }

    public static void deleteCookies(String host) { Store.delete("cookies", host); }

    // ── 2FA accounts ─────────────────────────────────────────────────────────
    // Entries' secrets are Fernet-encrypted; helpers decrypt in-process only.

    private static List<Map<String, Object>> table(String name) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String r : Store.values(name))
            try { out.add(Json.parseObject(r)); } catch (Exception ignored) {}
        return out;
    }

    public static List<Map<String, Object>> load2fa() { return table("twofa"); }

    public static void save2fa(List<Map<String, Object>> accts) {
        Map<String, String> m = new LinkedHashMap<>();
        for (Map<String, Object> a : accts) m.put(Json.str(a.get("id")), Json.write(a));
        Store.putAll("twofa", m, true);
    }

    public static String encrypt2fa(String secret) throws Vault.VaultError { return Vault.fernet().encrypt(secret); }

    public static String decrypt2fa(String token) {
        // If decryption fails, the token itself comes back unchanged instead of an error.
        try { return Vault.fernet().decryptString(token); } catch (Exception e) { return token; }
    }

    // ── Shared extension-state helpers ───────────────────────────────────────

    /** Read a value from the shared extension-state rows (null → fallback). */
    public static Object extGet(String key, Object fallback) {
        String raw = Store.get("ext_state", key);
        if (raw == null) return fallback;
        try { return Json.parse(raw); } catch (Exception e) { return fallback; }
    }

    public static void extSet(String key, Object value) { Store.put("ext_state", key, Json.write(value)); }

    private static double extNum(String key) {
        return Json.num(extGet(key, 0), 0.0);
    }

    /** Guards the related-but-separate rows (fails, lock_until, pin_ok_at) that the PIN
     *  checks read-modify-write. */
    private static final Object EXT_LOCK = new Object();

    /** Cached phone pairing secret. */
    private static volatile byte[] pairKey = null;

    static {
        // Clear the cached plaintext the instant the vault locks, so it never lingers on
        // the heap (the key is still re-read from the stored secret after unlock).
        Vault.onLock(Repo::clearPairCache);
    }

    /** PBKDF2 hash of a PIN for the from-disk store. */
    private static String pinHash(String pin, byte[] salt) {
        // 200,000 PBKDF2 iterations with a 32-byte output, so the stored hash is 64 hex
        // characters.
        return Crypto.hex(Crypto.pbkdf2Sha256(pin.getBytes(StandardCharsets.UTF_8), salt, 200_000, 32));
    }

    // ── PIN + locally-remembered "this computer" ─────────────────────────────
    // A correct PIN makes this computer trusted (pin-free) for at most
    // REMEMBER_MAX_MIN minutes.

    public static boolean pinIsSet() {
        return !Json.str(extGet("pin", "")).isEmpty();
    }

    /** Minutes the locally-saved trust stays alive (0 = forget this computer). */
    public static int rememberMinutes() {
        // Clamped to 0..REMEMBER_MAX_MIN, whatever the stored row holds.
        return (int) Math.max(0, Math.min(REMEMBER_MAX_MIN, Json.lng(extGet("remember_min", 0), 0)));
    }

    public static int rememberSet(int minutes) {
        // Out-of-range input is clamped: 30 becomes 15, and -5 becomes 0.
        int m = Math.max(0, Math.min(REMEMBER_MAX_MIN, minutes));
        synchronized (EXT_LOCK) {
            extSet("remember_min", m);
            if (m == 0) extSet("pin_ok_at", 0); // forgetting the computer ends the trust NOW
        }
        return m;
    }

    /** Seconds left on this computer's local trust (0 = not trusted). Trusted after a
     *  correct PIN. */
    public static int trustLeft() {
        int mins = rememberMinutes();
        if (mins <= 0 || !pinIsSet()) return 0;
        // A stored time more than a minute ahead of now cannot come from a real PIN check, so it
        // grants no trust. The +1 rounds up: 15 minutes with a check 100 s ago leaves 800 s and
        // reports 801, so the trust never shows 0 while it is still live.
        double now = nowSec();
        double ok = extNum("pin_ok_at");
        if (ok <= 0 || ok > now + 60) return 0; // never confirmed / cleared, or clock jumped back
        double left = ok + mins * 60 - now;
        return left > 0 ? (int) left + 1 : 0;
    }

    /** [ok, error] — ok is "1" or "0"; error holds the reason when rejected. */
    public static String[] pinSet(String pin) {
        String p = PwTools.normPin(pin);
        // Checked after normalising, so only the normalised form must be exactly six ASCII digits.
        if (p.length() != PIN_LEN || !p.chars().allMatch(c -> c >= '0' && c <= '9'))
            return new String[] {"0", "PIN must be exactly " + PIN_LEN + " digits."};
        synchronized (EXT_LOCK) {
            // A new salt on every set means the same PIN never produces the same stored value
            // twice.
            byte[] salt = Crypto.random(16);
            extSet("pin", Crypto.hex(salt) + "$" + pinHash(p, salt));
            extSet("fails", 0); extSet("lock_until", 0);
            extSet("pin_ok_at", 0); // a fresh check is needed before trusting this computer
        }
        return new String[] {"1", ""};
    }

    public static Map<String, Object> pinStatus() {
        double now = nowSec();
        double lockUntil = extNum("lock_until");
        long fails = Json.lng(extGet("fails", 0), 0);
        int lockLeft = lockUntil > now ? (int) (lockUntil - now) + 1 : 0;
        // While locked no attempts are offered. Otherwise, 1 recorded failure leaves 3 - 1 = 2.
        int attemptsLeft = lockLeft > 0 ? 0
                : (int) Math.max(0, PIN_MAX_TRIES - fails);
        return Json.obj("pin_set", pinIsSet(), "locked_for", lockLeft,
                "attempts_left", attemptsLeft,
                "pin_free", lockLeft == 0 && trustLeft() > 0);
    }

    public static Map<String, Object> pinCheck(String pin) {
        synchronized (EXT_LOCK) {
            String stored = Json.str(extGet("pin", ""));
            if (stored.isEmpty()) return Json.obj("status", "unset");
            double now = nowSec();
            double lockUntil = extNum("lock_until");
            // While locked, the PIN is not hashed at all, so guesses during the cooldown cost
            // nothing and do not count.
            if (lockUntil > now) return Json.obj("status", "locked", "locked_for", (int) (lockUntil - now) + 1);
            // A lock that has run out starts a clean round of PIN_MAX_TRIES attempts.
            if (lockUntil != 0) { extSet("lock_until", 0); extSet("fails", 0); }

            boolean ok;
            try {
                // The stored value is "saltHex$hashHex". A row without '$' or with bad hex throws
                // and counts as a wrong PIN rather than an error.
                String[] parts = stored.split("\\$", 2);
                String digest = pinHash(PwTools.normPin(pin), Crypto.unhex(parts[0]));
                ok = Crypto.constEq(digest, parts[1]);
            } catch (Exception e) { ok = false; }

            if (ok) {
                extSet("fails", 0);
                extSet("pin_ok_at", now); // trust starts here
                return Json.obj("status", "ok");
            }
            long fails = Json.lng(extGet("fails", 0), 0) + 1;
            // The third wrong entry locks for PIN_LOCK_SECS and drops any remembered trust. The
            // counter is reset, so after the cooldown three tries are available again.
            if (fails >= PIN_MAX_TRIES) {
                extSet("fails", 0); extSet("pin_ok_at", 0);
                extSet("lock_until", now + PIN_LOCK_SECS);
                return Json.obj("status", "locked", "locked_for", PIN_LOCK_SECS, "just_locked", true);
            }
            extSet("fails", fails);
            return Json.obj("status", "bad", "remaining", (int) (PIN_MAX_TRIES - fails));
        }
    }

    // ── Host ↔ service matching ──────────────────────────────────────────────

    /** Best-matching service: the longest registered domain the host matches. */
    public static Map<String, Object> findServiceForHost(String host) {
        Map<String, Object> best = null;
        int bestLen = -1;
        for (Map<String, Object> s : loadServices()) {
            // Leading dots are stripped, so ".home.example" is compared as "home.example". On
            // equal lengths the earlier service wins.
            String d = Json.str(s.get("domain")).replaceFirst("^\\.+", "");
            if (PwTools.hostMatches(host, d) && d.length() > bestLen) { best = s; bestLen = d.length(); }
        }
        return best;
    }

    /** Best-matching saved login: the longest domain the host matches, else a login
     *  on the same base domain. Shared suffixes (co.uk/…) never match on base alone. */
    public static Map<String, Object> findAccountForHost(String host) {
        Map<String, Object> best = null;
        int bestLen = -1;
        List<Map<String, Object>> accounts = loadAccounts();
        for (Map<String, Object> a : accounts) {
            String d = Json.str(a.get("domain")).replaceFirst("^\\.+", "");
            if (!d.isEmpty() && PwTools.hostMatches(host, d) && d.length() > bestLen) { best = a; bestLen = d.length(); }
        }
        if (best != null) return best;
        String base = PwTools.baseDomain(host);
        // Falls back to base-domain matching only for a real multi-label base that is not a shared
        // suffix.
        if (base.isEmpty() || !base.contains(".") || PwTools.isSharedSuffix(base)) return null;
        for (Map<String, Object> a : accounts) {
            String d = Json.str(a.get("domain")).replaceFirst("^\\.+", "");
            if (!d.isEmpty() && PwTools.baseDomain(d).equals(base)) return a;
        }
        return null;
    }

    // ── Phone pairing secret ─────────────────────────────────────────────────
    // A random 20-byte secret, generated on first use and kept in ext_state;
    // pairReset() replaces it with a new one.

    /** The vault's pairing secret; generated and saved on first call so the same
     *  code keeps being shown. Call while the vault is unlocked. */
    public static synchronized byte[] pairKey() {
        if (pairKey != null) return pairKey;
        byte[] s = new byte[0];
        try { Object e = extGet("pair_secret", null);
            if (e instanceof String) s = Crypto.unhex((String) e); } catch (Exception ignored) {}
        // Anything other than exactly 20 bytes (missing, non-hex or wrong length) is replaced with
        // a fresh secret. That unpairs every phone paired with the old one.
        if (s.length != 20) s = pairReset(); // first use (or a corrupt row) — make it pairable now
        pairKey = s;
        return s;
    }

    /** Rotate: invalidate every currently-paired phone and return the new secret. */
    public static synchronized byte[] pairReset() {
        byte[] s = Crypto.random(20);
        extSet("pair_secret", Crypto.hex(s));
        pairKey = s;
        return s;
    }

    /** The pairing secret formatted for display. */
    public static String pairCode() { return Vault.recFmt(pairKey()); }

    /** Drop the cached secret ON LOCK so plaintext key bytes don't linger on the heap.
     *  pairKey() reloads it from the stored row after unlock. */
    public static synchronized void clearPairCache() {
        // The field is cleared before the old bytes are wiped, so no caller is handed the array
        // once wiping starts.
        byte[] old = pairKey; pairKey = null; Crypto.wipe(old);
    }

    // ── Saved-login health ───────────────────────────────────────────────────
    // Weak and reused passwords, rescanned when the fingerprint of the password
    // set changes or a week has passed.

    /** A cheap fingerprint of the password set, to spot when it changed. */
    private static String accountsFp(List<Map<String, Object>> accounts) {
        List<String> parts = new ArrayList<>();
        for (Map<String, Object> a : accounts)
            parts.add(Json.str(a.get("id")) + ":" + Json.str(a.get("password_enc")));
        // Sorting makes the fingerprint independent of row order. It changes only when an id or an
        // encrypted password is added, removed or changed.
        Collections.sort(parts);
        return Crypto.sha1Hex(Crypto.utf8(String.join("|", parts))); // identical-until-changed is all we need
    }

    /** A full rescan is worth the weak/reused decryption only once a week — but
     *  once is always wanted promptly after a change or a fresh set-up. */
    public static final long PW_HEALTH_EVERY = 604800;

    public static boolean pwHealthDue(Map<String, Object> cfg) {
        List<Map<String, Object>> accts = loadAccounts();
        Object prev = cfg.get("pw_health");
        // With no earlier result, a scan is due only if there is at least one saved login.
        if (!(prev instanceof Map)) return !accts.isEmpty();
        Map<String, Object> h = Json.asMap(prev);
        if (!accountsFp(accts).equals(h.get("fp"))) return true;
        // A scan is due once more than PW_HEALTH_EVERY seconds (7 days) have passed since the last
        // one.
        return nowSec() - Json.num(h.get("at"), 0.0) > PW_HEALTH_EVERY;
    }

    /** Scan the saved logins for weak and REUSED passwords. Passwords stay
     *  encrypted except in-process; nothing leaves this machine. null = locked. */
    public static Map<String, Object> pwHealthScan() {
        Fernet f;
        // null tells the caller the vault is locked and no scan was possible. pwHealthRun then
        // stores nothing.
        try { f = Vault.fernet(); } catch (Vault.VaultError e) { return null; }
        List<Map<String, Object>> accounts = loadAccounts();
        List<Object> weak = new ArrayList<>();
        Map<String, List<Object>> byHash = new LinkedHashMap<>();
        for (Map<String, Object> a : accounts) {
            String enc = Json.str(a.get("password_enc"));
            String pw;
            // Entries that cannot be decrypted are skipped, so they count in "total" but never
            // appear as weak or reused.
            try { pw = f.decryptString(enc); } catch (Exception ignored) { continue; }
            if (pw.isEmpty()) continue; // no password to rate

            String email = Json.str(a.get("email"));
            String local = (email.contains("@") ? email.substring(0, email.indexOf('@')) : email).toLowerCase();
            String dom = (Json.str(a.get("domain")).isEmpty() ? Json.str(a.get("name")) : Json.str(a.get("domain")))
                    .replaceFirst("^\\.+", "").toLowerCase();
            List<String> extra = new ArrayList<>();
            if (!local.isEmpty()) extra.add(local);
            // The first label of the base domain is passed along with the email's local part, so a
            // password built from the site or user name can be flagged.
            String brand = dom.isEmpty() ? "" : PwTools.baseDomain(dom).split("\\.")[0];
            if (!brand.isEmpty()) extra.add(brand);
            List<String> why = PwTools.assess(pw, extra);
            if (!why.isEmpty())
                weak.add(Json.obj("id", a.get("id"), "why", new ArrayList<>(why.subList(0, Math.min(2, why.size())))));
            // only the hash joins the duplicate groups — the password itself stays encrypted
            byHash.computeIfAbsent(Crypto.sha256Hex(Crypto.utf8(pw)), k -> new ArrayList<>()).add(a.get("id"));
        }
        List<Object> reused = new ArrayList<>();
        // Only hashes shared by two or more logins become reuse groups. Each group lists the ids
        // of the logins that share it.
        for (List<Object> group : byHash.values()) if (group.size() > 1) reused.add(group);
        return Json.obj("at", nowSec(), "fp", accountsFp(accounts), "total", accounts.size(),
                "weak", weak, "reused", reused);
    }

    /** Scan and store the result in cfg and the config table. */
    public static Map<String, Object> pwHealthRun(Map<String, Object> cfg) {
        Map<String, Object> health = pwHealthScan();
        if (health != null) {
            cfg.put("pw_health", health);
            try { saveCfg(Json.obj("pw_health", health)); } catch (Exception e) { AppPaths.logError("Couldn't save the password check", e); }
        }
        return health;
    }

    // Sessions: flags for saved sessions the site rejected, and expiry verdicts
    // from the saved cookies.

    public static void sessFlagSet(Map<String, Object> cfg, String host) {
        // Works on a copy, which is then both written back into cfg and saved, so the two stay in
        // step.
        Map<String, Object> flags = new LinkedHashMap<>(Json.asMap(cfg.get("sess_flags")));
        flags.put(host, Json.obj("rejected_at", nowSec()));
        cfg.put("sess_flags", flags);
        try { saveCfg(Json.obj("sess_flags", flags)); } catch (Exception e) { AppPaths.logError("Couldn't save the session flag", e); }
    }

    public static void sessFlagClear(Map<String, Object> cfg, String host) {
        Map<String, Object> flags = new LinkedHashMap<>(Json.asMap(cfg.get("sess_flags")));
        // Nothing is saved when the host had no flag.
        if (flags.remove(host) != null) {
            cfg.put("sess_flags", flags);
            try { saveCfg(Json.obj("sess_flags", flags)); } catch (Exception e) { AppPaths.logError("Couldn't save the session flag", e); }
        }
    }

    private static final Pattern AUTH_COOKIE = Pattern.compile(
            "(sess|sid|token|auth|login|jwt|sso|secure-|host-|user|account|c_user|^xs$|li_at|sapisid|ssid|hsid|remember|ticket)",
            Pattern.CASE_INSENSITIVE);

    @SuppressWarnings("unchecked")
    private static double cookieExp(Object ck) {
        double e = Json.num(Json.asMap(ck).get("expires"), 0.0);
        // Expiry values above 1e11 are taken as milliseconds: 1.7e12 becomes 1.7e9 s. Any
        // plausible seconds value stays far below that bound.
        return e > 1e11 ? e / 1000 : e;
    }

    /** Expiry verdict from the vault copy alone — none | expired | expiring | session | ok. */
    public static Map<String, Object> sessionState(String host, List<Object> vault, Map<String, Object> flags) {
        double now = nowSec();
        if (vault == null || vault.isEmpty())
            return Json.obj("state", "none", "text", "");
        // A site's rejection overrides any dates in the cookies, so the session shows as expired
        // even if they are still in the future.
        if (flags != null && Json.num(Json.asMap(Json.asMap(flags).get(host)).get("rejected_at"), 0.0) != 0)
            return Json.obj("state", "expired", "why", "rejected", "text", "The site no longer accepts this saved session.");

        List<Double> auth = new ArrayList<>(), all = new ArrayList<>();
        for (Object ck : vault) {
            double e = cookieExp(ck);
            // Cookies without an expiry live only for the browser session and give no date, so
            // they are left out of the verdict.
            if (e == 0) continue;
            all.add(e);
            if (AUTH_COOKIE.matcher(Json.str(Json.asMap(ck).get("name"))).find()) auth.add(e);
        }
        // Cookies whose names look like login cookies decide the verdict. Other dated cookies are
        // used only when none of those have a date.
        List<Double> pool = auth.isEmpty() ? all : auth;
        if (pool.isEmpty())
            return Json.obj("state", "session", "text", "Browser-session cookies only — the end date is unknown.");
        double earliest = Collections.min(pool);
        String date = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH)
                .format(Instant.ofEpochSecond((long) earliest).atZone(ZoneId.systemDefault()));
        if (earliest <= now) return Json.obj("state", "expired", "why", "date", "text", "The saved login expired on " + date + ".");
        // 86400 s is 24 hours.
        if (earliest - now < 86400) return Json.obj("state", "expiring", "text", "The saved login expires within 24 hours.");
        return Json.obj("state", "ok", "text", "Valid until " + date + ".");
    }

    /** All logged-in services for the dashboard — state is decided internally. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> sessionsOverview(Map<String, Object> cfg) {
        List<Map<String, Object>> out = new ArrayList<>();
        Map<String, Object> flags = Json.asMap(cfg.get("sess_flags"));
        for (Map<String, Object> s : loadServices()) {
            List<Object> vault = null;
            try { vault = loadCookies(Json.str(s.get("id"))); } catch (Exception ignored) {}
            Map<String, Object> st = sessionState(Json.str(s.get("id")), vault, flags);
            if (!"none".equals(st.get("state"))) {
                Map<String, Object> entry = Json.obj("id", s.get("id"), "name", s.getOrDefault("name", s.get("id")),
                        "url", s.getOrDefault("url", ""));
                entry.putAll(st);
                out.add(entry);
            }
        }
        return out;
    }

    // ── Passwords: CSV import ────────────────────────────────────────────────

    public static String hostFromUrl(String u) {
        if (u == null) return "";
        u = u.trim();
        if (u.isEmpty()) return "";
        // Bare hosts such as "example.com" get a scheme so that URI can find a host. Non-http(s)
        // schemes yield "".
        if (!u.contains("://")) u = "https://" + u;
        try {
            URI uri = new URI(u.replace(" ", "%20"));
            String scheme = uri.getScheme() == null ? "" : uri.getScheme();
            if (!scheme.equals("http") && !scheme.equals("https")) return "";
            String h = (uri.getHost() == null ? "" : uri.getHost()).toLowerCase();
            while (h.startsWith(".")) h = h.substring(1);
            while (h.endsWith(".")) h = h.substring(0, h.length() - 1);
            if (h.startsWith("www.")) h = h.substring(4);
            // Single-label hosts such as "localhost" are rejected.
            return h.contains(".") ? h : "";
        } catch (Exception e) { return ""; }
    }

    /** RFC-4180 CSV parser (quotes, doubled quotes, CRLF). */
    static List<List<String>> csv(String text) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean q = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (q) {
                if (c == '"') {
                    // Inside quotes, a doubled quote is a literal '"'. A single one closes the
                    // quoted part.
                    if (i + 1 < text.length() && text.charAt(i + 1) == '"') { cell.append('"'); i++; }
                    else q = false;
                } else cell.append(c);
            } else if (c == '"') q = true;
            else if (c == ',') { row.add(cell.toString()); cell.setLength(0); }
            else if (c == '\n' || c == '\r') {
                // CRLF is one line break. A lone CR or LF also ends the row.
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
                row.add(cell.toString()); cell.setLength(0);
                rows.add(row); row = new ArrayList<>();
            } else cell.append(c);
        }
        // Adds the last row when the text does not end in a line break. A trailing newline does
        // not produce an extra empty row.
        if (cell.length() > 0 || !row.isEmpty()) { row.add(cell.toString()); rows.add(row); }
        return rows;
    }

    // header aliases: the canonical column first, then the accepted header titles
    private static final String[][] CSV_MAP = {
            {"url",      "url", "login_uri", "website", "web site", "uri", "origin", "site", "login url"},
            {"username", "username", "login_username", "user name", "login", "email", "e-mail", "user", "login name", "login_name"},
            {"password", "password", "login_password", "pass"},
            {"name",     "name", "title", "account"},
    };

    /** Parse a browser password CSV into clean accounts. [accounts, skipped]. */
    @SuppressWarnings("unchecked")
    public static Object[] parsePasswordCsv(String content) throws Exception {
        if (content == null) content = "";
        // Leading byte-order marks are removed, so the first header still matches "url".
        if (content.startsWith("\ufeff")) content = content.replaceFirst("^\uFEFF+", "");
        List<List<String>> rows = csv(content);
        // Empty text produces no rows at all, so it ends up here.
        if (rows.isEmpty()) throw new Exception("The file is empty.");
        List<String> header = new ArrayList<>();
        for (String h : rows.get(0)) header.add(h.trim().toLowerCase());
        Map<String, Integer> col = new HashMap<>();
        for (String[] keys : CSV_MAP)
            for (int k = 1; k < keys.length; k++)
                if (header.contains(keys[k])) { col.put(keys[0], header.indexOf(keys[k])); break; }
        if (!col.containsKey("password") || !col.containsKey("url"))
            throw new Exception("This doesn't look like a password export (no URL / password columns).");

        List<Object> out = new ArrayList<>();
        int skipped = 0;
        Set<String> seen = new HashSet<>();
        for (int r = 1; r < rows.size(); r++) {
            List<String> row = rows.get(r);
            if (row.isEmpty() || row.stream().allMatch(String::isEmpty)) continue;
            String host = hostFromUrl(cell(row, col, "url"));
            String email = cell(row, col, "username");
            String password = cell(row, col, "password");
            // A username is needed to import a row even though the column itself is optional.
            if (host.isEmpty() || password.isEmpty() || email.isEmpty()) { skipped++; continue; }
            // Rows repeating host, case-insensitive username and exact password are counted as
            // skipped.
            if (!seen.add(host + "\n" + email.toLowerCase() + "\n" + password)) { skipped++; continue; }
            String name = cell(row, col, "name");
            out.add(Json.obj("name", name.isEmpty() ? host : name, "host", host,
                    "email", email, "password", password));
        }
        return new Object[] {out, skipped};
    }

    private static String cell(List<String> row, Map<String, Integer> col, String key) {
        Integer idx = col.get(key);
        return (idx != null && idx < row.size()) ? row.get(idx).trim() : "";
    }

    /**
     * Import parsed logins: an existing (host, username) match with a different
     * password gets the new password, one with the same password counts as a
     * duplicate, anything else is added as a new record. Returns the counts.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> importLoginRows(List<Map<String, Object>> rows) throws Vault.VaultError {
        Map<String, Map<String, Object>> existing = new HashMap<>();
        for (Map<String, Object> a : loadAccounts())
            existing.put((Json.str(a.get("domain")).replaceFirst("^\\.+", "") + "\n" + Json.str(a.get("email"))).toLowerCase(), a);
        Fernet f = Vault.fernet();
        int added = 0, updated = 0, dups = 0;
        List<Map<String, Object>> put = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            String key = Json.str(row.get("host")) + "\n" + Json.str(row.get("email")).toLowerCase();
            Map<String, Object> hit = existing.get(key), rec;
            if (hit != null) {
                // A stored password that cannot be decrypted counts as different and is
                // overwritten.
                boolean same; try { same = f.decryptString(Json.str(hit.get("password_enc"))).equals(Json.str(row.get("password"))); } catch (Exception e) { same = false; }
                if (same) { dups++; continue; }
                rec = new LinkedHashMap<>(hit); rec.put("password_enc", encrypt2fa(Json.str(row.get("password")))); updated++;
            } else {
                rec = Json.obj("id", UUID.randomUUID().toString(), "name", row.get("name"), "email", row.get("email"),
                        "password_enc", encrypt2fa(Json.str(row.get("password"))), "domain", "." + row.get("host"));
                added++;
            }
            // The new or updated record goes back into the lookup, so a later row in the same file
            // with the same host and email is compared against it.
            existing.put(key, rec); put.add(rec);
        }
        addAccountsBulk(put);
        return Json.obj("added", added, "updated", updated, "duplicates", dups);
    }

    public static List<Map<String, Object>> loadAccounts() {
        return table("accounts");
    }

    public static void addAccount(Map<String, Object> rec) {
        Store.put("accounts", Json.str(rec.get("id")), Json.write(rec));
    }

    /** Save many accounts in a single Store.putAll call. */
    public static void addAccountsBulk(List<Map<String, Object>> recs) {
        if (recs.isEmpty()) return;
        Map<String, String> m = new LinkedHashMap<>();
        for (Map<String, Object> r : recs) m.put(Json.str(r.get("id")), Json.write(r));
        Store.putAll("accounts", m, false);
    }

    public static void deleteAccount(String id) { Store.delete("accounts", id); }

    // ── Backup export / import ───────────────────────────────────────────────
    // Backup = one Fernet token (PBKDF2-derived key from a user password)
    // wrapping the whole vault as JSON: services, cookies, 2FA accounts, saved
    // logins and config.

    private static final byte[] BACKUP_SALT =
            Crypto.digest("SHA3-256", Crypto.utf8("SafeCookie-backup-salt-v2"));

    private static Fernet backupFernet(String pw) {
        // 600,000 iterations and a 32-byte key for Fernet.
        return new Fernet(Crypto.pbkdf2Sha256(pw, BACKUP_SALT, 600_000, 32));
    }

    /** Write the vault to a single encrypted file. [ok, message]. */
    @SuppressWarnings("unchecked")
    public static String[] exportBackup(String password, Path path) {
        try {
            Map<String, Object> cookies = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : Store.all("cookies").entrySet()) cookies.put(e.getKey(), Json.parse(e.getValue()));
            Map<String, Object> cfg = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : Store.all("config").entrySet()) cfg.put(e.getKey(), Json.parse(e.getValue()));
            Map<String, Object> payload = Json.obj("v", 2,
                    "services", loadServices(), "cookies", cookies, "twofa", load2fa(),
                    "accounts", loadAccounts(), "config", cfg);
            Files.write(path, backupFernet(password).encrypt(Json.write(payload)).getBytes(StandardCharsets.US_ASCII));
            return new String[] {"1", "✓  Backup saved.\n   " + loadServices().size()
                    + " services · " + cookies.size() + " vaults · "
                    + load2fa().size() + " 2FA accounts · " + loadAccounts().size() + " saved logins"};
        } catch (Exception e) { return new String[] {"0", String.valueOf(e.getMessage())}; }
    }

    /** Restore a backup file into the store. [ok, message]. */
    @SuppressWarnings("unchecked")
    public static String[] importBackup(String password, Path path, Fernet oldF) {
        try {
            String plain;
            try {
                String raw = Files.readString(path, StandardCharsets.US_ASCII).trim();
                plain = backupFernet(password).decryptString(raw);
            } catch (Fernet.InvalidToken e) {
                return new String[] {"0", "Wrong password or corrupted backup file."};
            }
            Map<String, Object> payload = Json.parseObject(plain);
            // A backup without "v" is read as version 1 and rejected.
            if (Json.lng(payload.get("v"), 1) < 2)
                return new String[] {"0", "Backup format too old. Re-export from a newer version."};
            // Salvage: re-key 2FA seeds and saved passwords previously made with a
            // DIFFERENT vault key, when the old vault's Fernet is given.
            Fernet newF = Vault.fernet();
            int rekeyed = 0, lost = 0;
            List<Object> tfaList = Json.asList(payload.get("twofa"));
            List<Object> acctList = Json.asList(payload.get("accounts"));
            for (int which = 0; which < 2; which++) {
                String field = which == 0 ? "secret_enc" : "password_enc";
                for (Object e : (which == 0 ? tfaList : acctList)) {
                    Map<String, Object> rec = Json.asMap(e);
                    String tok = Json.str(rec.get(field));
                    if (tok.isEmpty()) continue;
                    // A token that already decrypts under this vault's key is left alone.
                    try { newF.decrypt(tok); continue; } catch (Fernet.InvalidToken ok) {}
                    boolean done = false;
                    if (oldF != null) {
                        // Tokens the old key cannot read either are counted as lost, not as
                        // errors.
                        try { rec.put(field, newF.encrypt(oldF.decrypt(tok))); rekeyed++; done = true; } catch (Fernet.InvalidToken ignored) {}
                    }
                    if (!done) lost++;
                }
            }
            List<Object> svList = Json.asList(payload.get("services"));
            // An empty section writes nothing, so the matching table is left as it is.
            if (!svList.isEmpty()) {
                Map<String, String> m = new LinkedHashMap<>();
                for (Object e : svList) m.put(Json.str(Json.asMap(e).get("id")), Json.write(e));
                Store.putAll("services", m, true);
            }
            Map<String, Object> cks = Json.asMap(payload.get("cookies"));
            if (!cks.isEmpty()) {
                Map<String, String> m = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : cks.entrySet()) m.put(e.getKey(), Json.write(e.getValue()));
                Store.putAll("cookies", m, true);
            }
            if (!tfaList.isEmpty()) {
                Map<String, String> m = new LinkedHashMap<>();
                for (Object e : tfaList) m.put(Json.str(Json.asMap(e).get("id")), Json.write(e));
                Store.putAll("twofa", m, true);
            }
            if (!acctList.isEmpty()) {
                Map<String, String> m = new LinkedHashMap<>();
                for (Object e : acctList) m.put(Json.str(Json.asMap(e).get("id")), Json.write(e));
                Store.putAll("accounts", m, true);
            }
            Map<String, Object> cfgIn = Json.asMap(payload.get("config"));
            if (!cfgIn.isEmpty()) {
                Map<String, String> m = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : cfgIn.entrySet()) m.put(e.getKey(), Json.write(e.getValue()));
                Store.putAll("config", m, false);
            }
            String msg = "✓  Import complete!\n   " + Json.asList(payload.get("services")).size()
                    + " services · " + cks.size() + " vaults · " + tfaList.size()
                    + " 2FA accounts · " + acctList.size() + " saved logins";
            if (rekeyed > 0) msg += "\n   " + rekeyed + " secrets re-encrypted with this vault's key.";
            if (lost > 0) msg += "\n   ⚠ " + lost + " saved secrets were made with a different vault and can't be read here. Use the old vault.json (and its master password) when importing.";
            return new String[] {"1", msg};
        } catch (Exception e) { return new String[] {"0", String.valueOf(e.getMessage())}; }
    }

    /** Re-open an OLD vault file for salvage (2FA/passwords on import). */
    public static Fernet legacyFernet(Path oldVault, String masterPw, String secret) throws Vault.VaultError {
        return new Fernet(Vault.deriveKeys(Vault.dekFrom(oldVault, masterPw, secret)).fernetRaw());
    }
}
