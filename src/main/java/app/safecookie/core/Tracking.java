/*
 * Holds the tracking-protection settings and a local blocklist of tracker and ad domains.
 * settings() lays the stored "tp" config over defaults(), forces three blocking flags on and
 * cleans the whitelist. commit() runs a caller's edit on that normalised copy, bumps "v", saves
 * it, then notifies the bridge and the listeners. Every blocklist row passes through normRow(),
 * whether it comes from the bundled resource, the remote feed, or a re-check of stored rows.
 * ensureSeed() and update() write rows into the "tp_domains" store and record bookkeeping under
 * "tp_meta", and updateDue() reads that record to decide when update() should run again.
 */
package app.safecookie.core;

import app.safecookie.net.Net;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public final class Tracking {

    /**
     * All members are static; the private constructor keeps the class from being instantiated.
     */
    private Tracking() {}

    // -- defaults & settings ------------------------------------------------
    public static final String[] FP_KEYS = {
            "enabled", "deviceMemory", "hardwareConcurrency", "screen", "userAgent",
            "fonts", "webgl", "webgpu", "canvas", "audio", "battery", "webrtc"};
    /**
     * settings() copies only these category keys. A tracker row whose category is not in this list
     * is stored as "analytics".
     */
    public static final String[] CATEGORIES = {"analytics", "social", "fingerprinting", "cryptomining", "content"};
    /**
     * A whitelist entry with no "exempt" key gets all four of these names; any other name in an
     * entry's list is dropped.
     */
    public static final String[] EXEMPTS = {"trackers", "ads", "detection", "fingerprint"};
    /**
     * builtinDue() compares this with the stored meta "rev", so changing it makes every existing
     * database due for reseeding.
     */
    public static final int DB_REV = 5;
    /**
     * ensureSeed() compares this with the stored meta "clean"; a mismatch reruns purgeUnsafe()
     * once over the stored rows.
     */
    public static final int CLEAN_REV = 1;
    /**
     * A fetched list with fewer valid rows than this counts as a failed fetch, so a truncated or
     * empty feed never replaces the store.
     */
    public static final int REMOTE_MIN = 20;
    public static final String LIST_URL = "https://api.blocklist-vendor.example/api/blocklist.json";
    /**
     * The source tag written into meta; builtinDue() and update() only trust meta that carries it.
     */
    private static final String OURS = "SafeCookie database";

    /**
     * Builds new maps on every call, so callers may mutate the result.
     */
    public static Map<String, Object> defaults() {
        return Json.obj(
                "master_tracking", true, "master_ads", true,
                "tracker_blocking", true, "tracker_detection", true, "ad_blocking", true,
                "categories", Json.obj("analytics", true, "social", true, "fingerprinting", true,
                        "cryptomining", true, "content", false),
                "fingerprint", Json.obj(
                        "enabled", true, "deviceMemory", true, "hardwareConcurrency", true,
                        "screen", true, "userAgent", true, "fonts", true, "webgl", true,
                        "webgpu", true, "canvas", true, "audio", true, "battery", true,
                        "webrtc", false),
                "whitelist", new ArrayList<>(),
                "auto_update", true,
                "v", 1);
    }

    // -- never-block floors -------------------------------------------------
    private static final Set<String> NEVER = Set.of(
            "google.com", "gstatic.com", "googleapis.com", "googleusercontent.com",
            "youtube.com", "ytimg.com", "facebook.com", "fbcdn.net", "instagram.com",
            "whatsapp.com", "twitter.com", "x.com", "twimg.com", "microsoft.com",
            "live.com", "office.com", "windows.com", "bing.com", "apple.com", "icloud.com",
            "amazon.com", "amazonaws.com", "cloudfront.net", "cloudflare.com", "akamaihd.net",
            "github.com", "githubusercontent.com", "wikipedia.org", "paypal.com", "stripe.com",
            "linkedin.com", "licdn.com", "blocklist-vendor.example", "localhost");
    /**
     * Matched against every suffix of a host, so subdomains are protected too, unlike NEVER, which
     * matches only exact names.
     */
    private static final Set<String> NEVER_STRICT = Set.of(
            "google.com", "gstatic.com", "googleapis.com", "googleusercontent.com",
            "youtube.com", "ytimg.com", "googlevideo.com", "ggpht.com", "gvt1.com",
            "youtube-nocookie.com", "recaptcha.net");
    /**
     * Exact hosts taken out of NEVER_STRICT's suffix protection; they are checked before the
     * suffix loop, so they stay blockable.
     */
    private static final Set<String> STRICT_OK = Set.of(
            "ads.youtube.com", "ad.youtube.com", "fcmatch.youtube.com", "adservice.google.com",
            "pagead.l.google.com", "googleadapis.l.google.com", "mail-ads.google.com",
            "partnerad.l.google.com", "www-google-analytics.l.google.com",
            "www-googletagmanager.l.google.com", "fundingchoicesmessages.google.com",
            "clientmetrics-pa.googleapis.com", "crashlyticsreports-pa.googleapis.com",
            "firebaselogging-pa.googleapis.com");
    /**
     * Exact hosts protected as-is; their parent domains are not covered by this set.
     */
    private static final Set<String> NEVER_HOSTS = Set.of(
            "graph.facebook.com", "graph.instagram.com", "i.instagram.com",
            "s.pinimg.com", "www.redditstatic.com");

    /**
     * Order matters: exact protected names come first, then the STRICT_OK exceptions, then
     * suffixes. For "a.b.c.com" the loop tests "a.b.c.com", "b.c.com" and "c.com", and never the
     * bare "com".
     */
    public static boolean isProtected(String domain) {
        if (NEVER.contains(domain) || NEVER_HOSTS.contains(domain)) return true;
        if (STRICT_OK.contains(domain)) return false;
        String[] parts = domain.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            String suffix = String.join(".", Arrays.copyOfRange(parts, i, parts.length));
            if (NEVER_STRICT.contains(suffix)) return true;
        }
        return false;
    }

    // -- domain normalisation -----------------------------------------------
    private static final Pattern DOMAIN_RE = Pattern.compile(
            "^(?=.{4,253}$)(?:[a-z0-9_](?:[a-z0-9_-]{0,61}[a-z0-9_])?\\.)+[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?$");

    public static String cleanDomain(Object raw, boolean allowSubdomains) {
        String v = Json.str(raw).trim().toLowerCase()
                .replaceFirst("^[a-z][a-z0-9+.-]*://", "").split("[/?#]", 2)[0];
        // The -1 limit keeps trailing empties, so "host@" leaves "" as the last part, and that
        // fails validation.
        String[] atSplit = v.split("@", -1);
        v = atSplit[atSplit.length - 1].split(":", -1)[0].replaceAll("^\\.+|\\.+$", "");
        if (allowSubdomains && v.startsWith("www.")) v = v.substring(4);
        return DOMAIN_RE.matcher(v).matches() ? v : "";
    }

    // -- settings -----------------------------------------------------------
    private static final List<String> BOOLS = List.of(
            "master_tracking", "master_ads", "tracker_blocking", "tracker_detection",
            "ad_blocking", "auto_update");

    @SuppressWarnings("unchecked")
    public static Map<String, Object> settings(Map<String, Object> cfg) {
        // A null cfg, or a missing or non-map "tp" entry, leaves every value at its default.
        Map<String, Object> ti = cfg != null && cfg.get("tp") instanceof Map ? (Map<String, Object>) cfg.get("tp") : new HashMap<>();
        Map<String, Object> out = (Map<String, Object>) Json.copy(defaults());

        // Only keys that are present override the default, and each value goes through Json.bool.
        for (String k : BOOLS) if (ti.containsKey(k)) out.put(k, Json.bool(ti.get(k)));

        if (ti.get("categories") instanceof Map)
            for (String c : CATEGORIES)
                if (Json.asMap(ti.get("categories")).containsKey(c))
                    Json.asMap(out.get("categories")).put(c, Json.bool(Json.asMap(ti.get("categories")).get(c)));

        if (ti.get("fingerprint") instanceof Map)
            for (String f : FP_KEYS)
                if (Json.asMap(ti.get("fingerprint")).containsKey(f))
                    Json.asMap(out.get("fingerprint")).put(f, Json.bool(Json.asMap(ti.get("fingerprint")).get(f)));

        // Blocking is built in and can't be switched off.
        out.put("tracker_blocking", true);
        // Because of these overrides, effective() is in practice decided by master_tracking and
        // master_ads.
        out.put("tracker_detection", true);
        out.put("ad_blocking", true);

        Set<String> seen = new HashSet<>();
        List<Object> whitelist = new ArrayList<>();
        for (Object w : Json.asList(ti.get("whitelist"))) {
            String domain = cleanDomain(w instanceof Map ? Json.asMap(w).get("domain") : w, true);
            if (domain.isEmpty() || !seen.add(domain)) continue;
            List<String> exempt = new ArrayList<>();
            for (Object e : (w instanceof Map && Json.asMap(w).containsKey("exempt"))
                    ? Json.asList(Json.asMap(w).get("exempt")) : Arrays.asList(EXEMPTS)) {
                if (Arrays.asList(EXEMPTS).contains(Json.str(e))) exempt.add(Json.str(e));
            }
            whitelist.add(Json.obj("domain", domain, "exempt", exempt));
        }
        out.put("whitelist", whitelist);
        // Keeps the version at 1 or above; a missing or lower value becomes 1.
        out.put("v", Math.max(1L, Json.lng(ti.get("v"), 1L)));
        return out;
    }

    @SuppressWarnings("unchecked")
    public static List<String> fpExemptDomains(Map<String, Object> ti) {
        // The TreeSet keeps the result sorted and free of duplicates.
        TreeSet<String> out = new TreeSet<>();
        // Failure to load services is swallowed so the whitelist part below still contributes.
        try {
            for (Map<String, Object> s : Repo.loadServices()) {
                for (String k : new String[]{"domain", "url"}) {
                    String domain = cleanDomain(s.get(k), true);
                    if (!domain.isEmpty()) out.add(domain);
                }
            }
        } catch (Exception ignored) {}
        // Expects ti in the shape settings() returns; the domains are added without being cleaned
        // again.
        for (Object w : Json.asList(ti.get("whitelist")))
            if (Json.asList(Json.asMap(w).get("exempt")).contains("fingerprint"))
                out.add(Json.str(Json.asMap(w).get("domain")));
        return new ArrayList<>(out);
    }

    /**
     * Each flag needs both its master switch and its own switch.
     */
    public static Map<String, Object> effective(Map<String, Object> ti) {
        return Json.obj(
                "tracker_block", Json.bool(ti.get("master_tracking")) && Json.bool(ti.get("tracker_blocking")),
                "tracker_detect", Json.bool(ti.get("master_tracking")) && Json.bool(ti.get("tracker_detection")),
                "ad_block", Json.bool(ti.get("master_ads")) && Json.bool(ti.get("ad_blocking")));
    }

    // -- change listeners + commit ------------------------------------------
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * Called once per commit, before the listeners.
     */
    @FunctionalInterface public interface Bridge { void tpChanged(); }
    /**
     * Edits the normalised settings map in place; its changes are saved without being normalised
     * again.
     */
    @FunctionalInterface public interface Mutator { void apply(Map<String, Object> ti); }

    /**
     * Listeners are never removed. The copy-on-write list lets a listener register another one
     * while commit() is iterating.
     */
    public static void onChange(Runnable listener) { LISTENERS.add(listener); }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> commit(Map<String, Object> cfg, Bridge bridge, Mutator mutate) {
        Map<String, Object> ti = settings(cfg);
        mutate.apply(ti);
        ti.put("v", Json.lng(ti.get("v"), 1L) + 1L);
        cfg.put("tp", ti);
        Repo.saveCfg(cfg);
        if (bridge != null) bridge.tpChanged();
        // Exceptions are swallowed so one failing listener cannot stop the others or the return.
        for (Runnable l : LISTENERS) {
            try { l.run(); } catch (Exception ignored) {}
        }
        return ti;
    }

    // -- the domain database ------------------------------------------------
    public record Row(String domain, String kind, String category, String company) {}

    public static int count() { return Store.count("tp_domains"); }

    /**
     * Rows are keyed by domain, so a later duplicate overwrites an earlier one. The value is a
     * JSON array [kind, category, company] that loadAll() reads by index. The method returns the
     * total stored count, not the number written.
     */
    public static int store(Collection<Row> rows, boolean replace) {
        Map<String, String> docs = new LinkedHashMap<>();
        for (Row r : rows) docs.put(r.domain(), Json.write(List.of(r.kind(), r.category(), r.company())));
        Store.putAll("tp_domains", docs, replace);
        return count();
    }

    @SuppressWarnings("unchecked")
    public static List<Row> loadAll() {
        List<Row> out = new ArrayList<>();
        for (Map.Entry<String, String> e : Store.all("tp_domains").entrySet()) {
            try {
                List<Object> a = Json.asList(Json.parse(e.getValue()));
                // A value that fails to parse, or that has fewer than three elements, throws here,
                // and its row is silently skipped.
                out.add(new Row(e.getKey(), Json.str(a.get(0)), Json.str(a.get(1)), Json.str(a.get(2))));
            } catch (Exception ignored) {}
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> meta() {
        Object m = Repo.extGet("tp_meta", null);
        // A new top-level map is returned, so edits stay local until they are written back with
        // Repo.extSet.
        return m instanceof Map ? new LinkedHashMap<>(Json.asMap(m)) : new LinkedHashMap<>();
    }

    // -- row validation -----------------------------------------------------
    private static final Set<String> REJECT = Set.of("other", "video", "infrastructure",
            "service", "assets", "privacy", "consent", "affiliate");
    /**
     * The empty string is listed, so a row with a blank kind is kept as a tracker.
     */
    private static final Set<String> TRACKER_KINDS = Set.of("", "tracker", "trackers", "tracking",
            "analytics", "social", "fingerprinting", "cryptomining", "content", "telemetry", "marketing");
    /**
     * Either field matching one of these makes the row an ad row.
     */
    private static final Set<String> AD_WORDS = Set.of("ad", "ads", "advertising", "adtech", "attribution", "1");

    public static Row normRow(Object rawDomain, Object rawKind, Object rawCategory, Object rawCompany) {
        String domain = cleanDomain(rawDomain, false);
        if (domain.isEmpty() || isProtected(domain)) return null;
        String kind = Json.str(rawKind).trim().toLowerCase();
        String category = Json.str(rawCategory).trim().toLowerCase();
        if (REJECT.contains(kind) || REJECT.contains(category)) return null;
        String company = Json.str(rawCompany).trim();
        if (company.length() > 80) company = company.substring(0, 80);
        if (AD_WORDS.contains(kind) || AD_WORDS.contains(category))
            return new Row(domain, "ad", "advertising", company);
        if (TRACKER_KINDS.contains(kind))
            return new Row(domain, "tracker", Arrays.asList(CATEGORIES).contains(category) ? category : "analytics", company);
        return null;
    }

    // -- the built-in seed list ---------------------------------------------
    private static volatile List<Row> BUILTIN;

    /**
     * Parses the bundled resource once. Being synchronized means concurrent first calls do not
     * parse it twice. An empty or partial result from a missing or unreadable resource is also
     * cached. Every caller receives the same list object.
     */
    public static synchronized List<Row> builtinRows() {
        if (BUILTIN != null) return BUILTIN;
        LinkedHashMap<String, Row> out = new LinkedHashMap<>();
        try (InputStream in = Tracking.class.getResourceAsStream("/blocklist.txt")) {
            if (in != null) {
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                    String[] f = line.split("\\|", -1);
                    // Only lines with exactly four pipe fields are used; unlike the remote text
                    // format, "#" comments are not stripped.
                    if (f.length == 4) {
                        Row r = normRow(f[0].trim(), f[1].trim(), f[2].trim(), f[3].trim());
                        // The first occurrence of a cleaned domain wins.
                        if (r != null) out.putIfAbsent(r.domain(), r);
                    }
                }
            }
        } catch (IOException e) {
            AppPaths.logError("Couldn't read the built-in blocklist", e);
        }
        return BUILTIN = new ArrayList<>(out.values());
    }

    public static boolean builtinDue(Map<String, Object> metaDoc) {
        // Empty meta defaults rev to -1, so a database with no meta is always due.
        return Json.lng(metaDoc.get("rev"), -1L) != DB_REV || !OURS.equals(metaDoc.get("source"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> purgeUnsafe(Map<String, Object> meta) {
        try {
            List<String> drop = new ArrayList<>();
            for (Row r : loadAll())
                if (normRow(r.domain(), r.kind(), r.category(), r.company()) == null) drop.add(r.domain());
            if (!drop.isEmpty()) Store.delete("tp_domains", drop.toArray(new String[0]));
            meta.put("clean", CLEAN_REV);
            meta.put("count", count());
            // The version rises only when something was dropped.
            meta.put("version", Json.lng(meta.get("version"), 0L) + (drop.isEmpty() ? 0 : 1));
            Repo.extSet("tp_meta", meta);
        } catch (Exception e) {
            AppPaths.logError("Blocklist clean-up failed", e);
        }
        return meta;
    }

    @SuppressWarnings("unchecked")
    public static void ensureSeed(boolean upgrade) {
        Map<String, Object> meta = meta();
        int count = count();
        // The purge runs first so that count reflects the cleaned store; if the purge empties it,
        // seeding follows.
        if (count > 0 && Json.lng(meta.get("clean"), -1L) != CLEAN_REV) {
            meta = purgeUnsafe(meta);
            count = count();
        }
        if (count > 0 && !(upgrade && builtinDue(meta))) return;
        boolean ourSource = OURS.equals(meta.get("source"));
        // replace is true when the store is empty or was not seeded by this code; otherwise the
        // built-in rows are written with replace false.
        int n = store(builtinRows(), count == 0 || !ourSource);
        // Existing meta is extended only when it carries OURS; foreign meta is discarded.
        Map<String, Object> seeded = ourSource ? meta : new LinkedHashMap<>();
        seeded.put("version", Json.lng(meta.get("version"), 0L) + 1L);
        seeded.put("updated_at", System.currentTimeMillis() / 1000.0);
        seeded.put("count", n);
        seeded.put("rev", DB_REV);
        seeded.put("source", OURS);
        // An empty hash makes the next update() digest comparison fail, so that update rewrites
        // the store.
        seeded.put("hash", "");
        seeded.put("notes", new ArrayList<>());
        seeded.put("clean", CLEAN_REV);
        Repo.extSet("tp_meta", seeded);
    }

    // -- feed parsing -------------------------------------------------------
    /** Parse the remote pipe-separated text or JSON blocklist; returns [rows, rev]. */
    public static Object[] parseRemote(String body) throws Exception {
        // A null or blank body yields no rows.
        String text = body == null ? "" : body.trim();
        List<List<Object>> rows = new ArrayList<>();
        String rev = "";
        // The format is chosen by the first character: JSON array or object, otherwise
        // pipe-separated lines.
        if (text.startsWith("[") || text.startsWith("{")) {
            Object data = Json.parse(text);
            List<Object> arr;
            if (data instanceof Map) {
                Map<String, Object> jm = Json.asMap(data);
                // If the "rev" key is present with a null value, "version" is not consulted and
                // rev stays "".
                Object r = jm.containsKey("rev") ? jm.get("rev") : jm.get("version");
                if (r != null) rev = Json.str(r);
                arr = Json.asList(jm.get("entries") != null ? jm.get("entries") : jm.get("domains"));
            } else {
                arr = Json.asList(data);
            }
            for (Object e : arr) {
                // Array elements may be pipe strings, lists or maps; any other element is ignored.
                if (e instanceof String s) rows.add(new ArrayList<>(Arrays.asList(s.split("\\|", -1))));
                else if (e instanceof List<?>) rows.add(new ArrayList<>(Json.asList(e)));
                else if (e instanceof Map) {
                    Map<String, Object> m = Json.asMap(e);
                    rows.add(new ArrayList<>(Arrays.asList(m.get("domain"), m.get("kind"), m.get("category"), m.get("company"))));
                }
            }
        } else {
            for (String line : text.split("\\R")) {
                // Text after "#" is dropped, so comment-only and blank lines are skipped.
                String s = line.split("#", 2)[0].trim();
                if (!s.isEmpty()) rows.add(new ArrayList<>(Arrays.asList(s.split("\\|", -1))));
            }
        }
        LinkedHashMap<String, Row> out = new LinkedHashMap<>();
        for (List<Object> r : rows) {
            while (r.size() < 4) r.add("");
            Row norm = normRow(r.get(0), r.get(1), r.get(2), r.get(3));
            if (norm != null) out.putIfAbsent(norm.domain(), norm);
        }
        // Caps the revision label at 20 characters.
        if (rev.length() > 20) rev = rev.substring(0, 20);
        return new Object[]{new ArrayList<>(out.values()), rev};
    }

    // -- online update ------------------------------------------------------
    private static final AtomicBoolean UPDATING = new AtomicBoolean();

    /** Merge the built-in list with the remote list.
     *  Returns {ok("1"|"0"), message}. */
    @SuppressWarnings("unchecked")
    public static String[] update() {
        // A second concurrent call returns at once instead of waiting; the finally block clears
        // the flag.
        if (!UPDATING.compareAndSet(false, true))
            return new String[]{"0", "An update is already running."};
        try {
            Map<String, Object> meta = meta();
            LinkedHashMap<String, Row> merged = new LinkedHashMap<>();
            // Built-in rows go in first, so a remote row for the same domain replaces them.
            for (Row r : builtinRows()) merged.put(r.domain(), r);

            int usable = 0;
            String remoteRev = "";
            String fetchErr = "";
            try {
                byte[] raw = Net.get(LIST_URL, 25, 20_000_000);
                Object[] parsed = parseRemote(new String(raw, StandardCharsets.UTF_8));
                List<Row> live = (List<Row>) parsed[0];
                remoteRev = (String) parsed[1];
                // For example, 19 valid rows counts as a failure and takes the fallback below.
                if (live.size() < REMOTE_MIN)
                    throw new IOException("list looks broken (" + live.size() + " valid rows)");
                for (Row r : live) merged.put(r.domain(), r);
                usable = live.size();
            } catch (Exception e) {
                fetchErr = e.getClass().getSimpleName() + ": " + e.getMessage();
            }

            // On failure the merged list is not stored; the existing store stays, and it is
            // reseeded only if builtinDue() holds.
            if (!fetchErr.isEmpty()) {
                // fall back to the local list, reseeding it from the built-in one if due
                try { ensureSeed(true); } catch (Exception ignored) {}
                return new String[]{"0", "Couldn't get the list from SafeCookie ("
                        + fetchErr.substring(0, Math.min(80, fetchErr.length()))
                        + ") \u2014 using the " + String.format("%,d", count())
                        + " domains already on this PC."};
            }

            List<Row> out = new ArrayList<>(merged.values());
            // Sorting makes the digest independent of the order in which rows were merged.
            out.sort(Comparator.comparing(Row::domain));

            // Hash of the sorted rows, to skip rewriting an unchanged list.
            StringBuilder body = new StringBuilder();
            for (Row r : out)
                body.append(r.domain()).append('|').append(r.kind()).append('|')
                        .append(r.category()).append('|').append(r.company()).append('\n');
            String digest = Crypto.sha1Hex(Crypto.utf8(body.toString()));
            double now = System.currentTimeMillis() / 1000.0;

            // The rewrite is skipped only when the hash matches, the meta carries OURS and the
            // stored count equals the merged size. checked_at is then refreshed, which resets
            // updateDue()'s timer.
            if (digest.equals(meta.get("hash")) && OURS.equals(meta.get("source"))
                    && count() == out.size()) {
                meta.put("checked_at", now);
                meta.put("rev", DB_REV);
                Repo.extSet("tp_meta", meta);
                return new String[]{"1", String.format("%,d", out.size()) + " domains \u00b7 already up to date"};
            }
            // Full replacement with fresh meta; remote_rev is recorded and the notes are reset.
            int n = store(out, true);
            Repo.extSet("tp_meta", Json.obj("version", Json.lng(meta.get("version"), 0L) + 1,
                    "updated_at", now, "checked_at", now, "count", n, "rev", DB_REV,
                    "source", OURS, "hash", digest, "remote_rev", remoteRev,
                    "notes", new ArrayList<>(), "clean", CLEAN_REV));
            return new String[]{"1", String.format("%,d", n) + " domains \u00b7 "
                    + String.format("%,d", usable) + " from the SafeCookie server"
                    + (remoteRev.isEmpty() ? "" : " (list " + remoteRev + ")")};
        } catch (Exception e) {
            // Reached by store or meta errors; fetch errors are handled above.
            AppPaths.logError("Blocklist update failed", e);
            return new String[]{"0", e.getClass().getSimpleName() + ": " + e.getMessage()};
        } finally {
            UPDATING.set(false);
        }
    }

    /** Whether an automatic update run is due. */
    public static boolean updateDue() {
        // Due when builtinDue() holds or more than 86,400 seconds (one day) have passed since
        // checked_at. Meta without checked_at, such as the fresh meta ensureSeed() writes, counts
        // as 0 and is always due.
        Map<String, Object> meta = meta();
        return builtinDue(meta)
                || System.currentTimeMillis() / 1000.0 - Json.num(meta.get("checked_at"), 0.0) > 86400.0;
    }
}
