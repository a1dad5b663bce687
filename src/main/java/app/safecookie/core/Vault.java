/*
 * Manages the encrypted vault. A random 32-byte data key is kept on disk only in wrapped form, in
 * a JSON file. One copy is wrapped under a password-derived key, optionally mixed with a per-PC
 * device key and sealed with DPAPI; another is wrapped under a recovery key. Unlocking loads that
 * file, unwraps the data key by one of the two routes, derives the store, Fernet and RAM keys by
 * HKDF into sealed static slots, then opens the store. Callers must unlock before storeKey, keys,
 * ramKey or fernet, which throw VaultLocked otherwise. lock clears the slots and the cached
 * Fernet, closes the store and runs registered listeners. Password change, new recovery key and
 * upgrade rewrite only the wrapped blocks, so the data key and everything encrypted under it stay
 * the same.
 */
package app.safecookie.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Key hierarchy:
 * <pre>
 *   master DEK (32 random bytes)
 *     +-- wrapped by Argon2id(password[, device-key]) -> AES-256-GCM     (normal unlock)
 *     +-- wrapped by HKDF(recovery-key)               -> AES-256-GCM     (recovery unlock)
 *     +-- HKDF(DEK, "store") -> store key
 *     +-- HKDF(DEK, "fernet") -> Fernet key
 *     +-- HKDF(DEK, "ram") -> RAM-sealing key
 * </pre>
 * v3 vaults additionally mix a per-PC device key into the password
 * key-encryption key and authenticate the wrapped DEK with the format version
 * in the GCM AAD. v2 vaults still open.
 */
public final class Vault {

    private Vault() {}

    /**
     * Base of every vault failure, so callers can catch a locked session, a wrong secret and a
     * DPAPI failure alike.
     */
    public static class VaultError extends Exception {
        public VaultError(String m) { super(m); }
    }

    public static final class VaultLocked extends VaultError {
        public VaultLocked() { super("SafeCookie is locked."); }
    }

    public static final class BadSecret extends VaultError {
        public BadSecret(String m) { super(m); }
    }

    public static final class DpapiError extends VaultError {
        public DpapiError(String m) { super(m); }
    }

    /** key-derivation presets (Argon2id) */
    public enum Preset {
        /**
         * Argon2id parameters per preset: t passes, m in KiB, p lanes. presetOf and isStrong
         * compare a file's m with STRONG.m, so these values also classify existing vaults.
         */
        STANDARD(3, 65536, 4),    // t, m(KiB) = 64 MiB default tier
        STRONG(4, 262144, 4);     // 256 MiB, t=4

        public final int t, m, p;

        Preset(int t, int m, int p) { this.t = t; this.m = m; this.p = p; }
    }

    /**
     * Store key and raw Fernet key, as returned by keys and deriveKeys; the RAM key is not part of
     * this record.
     */
    public record Keys(byte[] store, byte[] fernetRaw) {}

    // -- unlock state ------------------------------------------------------------
    //
    // Slots: 0 = store key, 1 = raw Fernet key, 2 = RAM key.

    private static final SealedKeys SEAL = new SealedKeys();

    /**
     * Cached Fernet for the current session. It is volatile so the unmonitored fast path in fernet
     * sees a fully built instance, and lock and setKeys reset it to null.
     */
    private static volatile Fernet FERNET;

    /**
     * Monitor shared by setKeys, lock and the lazy build in fernet, so slot changes and the FERNET
     * reset happen as one step.
     */
    private static final Object LOCK = new Object();

    /**
     * Copy-on-write so listeners can still register while lock is iterating them.
     */
    private static final List<Runnable> LOCK_LISTENERS = new CopyOnWriteArrayList<>();

    public static boolean exists() {
        return Files.exists(AppPaths.VAULT_FILE);
    }

    /**
     * Unlocked means only that the sealed slots hold keys; the vault file is not consulted.
     */
    public static boolean unlocked() {
        return SEAL.isSet();
    }

    /** Register cleanup for {@link #lock()}. */
    public static void onLock(Runnable r) {
        LOCK_LISTENERS.add(r);
    }

    /**
     * Keys are cleared and the store is closed under LOCK first, then listeners run outside it, so
     * a slow listener or one calling back into Vault cannot delay the clearing.
     */
    public static void lock() {
        synchronized (LOCK) {
            SEAL.clear();
            FERNET = null;
            Store.close();
        }
        // A failing listener in one feature must not block the lock.
        for (Runnable r : LOCK_LISTENERS) {
            try {
                // Any Throwable from a listener, Errors included, is swallowed so each later
                // listener still runs.
                r.run();
            } catch (Throwable ignored) {
            }
        }
    }

    public static byte[] storeKey() throws VaultLocked {
        // Slot 0 holds the store key; a null slot is treated as no unlocked session.
        byte[] k = SEAL.get(0);
        if (k == null) throw new VaultLocked();
        return k;
    }

    /**
     * The RAM-sealing key (HKDF of the DEK), for components that keep secrets
     * sealed between uses. Never persists.
     */
    static byte[] ramKey() throws VaultLocked {
        byte[] k = SEAL.get(2);
        if (k == null) throw new VaultLocked();
        return k;
    }

    /**
     * Both slots are read and checked; if either one is empty the session counts as locked.
     */
    public static Keys keys() throws VaultLocked {
        byte[] s = SEAL.get(0);
        byte[] f = SEAL.get(1);
        if (s == null || f == null) throw new VaultLocked();
        return new Keys(s, f);
    }

    /** Shared Fernet instance for the current unlock session. */
    public static Fernet fernet() throws VaultLocked {
        // The fast path returns the cached instance without the monitor; the null re-check under
        // LOCK keeps two racing callers from building two instances.
        if (!SEAL.isSet()) throw new VaultLocked();
        Fernet f = FERNET;
        if (f != null) return f;
        synchronized (LOCK) {
            if (FERNET == null) {
                // The Fernet sealed layer unwraps the raw key at each call.
                FERNET = Fernet.sealed(() -> {
                    // The slot is read on each use, so after lock a retained instance fails with
                    // IllegalStateException instead of working with cleared keys.
                    byte[] k = SEAL.get(1);
                    if (k == null) throw new IllegalStateException("SafeCookie is locked.");
                    return k;
                });
            }
            return FERNET;
        }
    }

    // -- KDF -------------------------------------------------------------------

    static byte[] kdfRun(char[] password, byte[] salt, Map<String, Object> kdf) throws VaultError {
        // Password chars become bytes here, and the finally block wipes those bytes whatever the
        // outcome.
        byte[] pw = Crypto.passwordBytes(password);
        String name = Json.str(kdf.get("name"));
        try {
            if (name.equals("argon2id")) {
                // Missing parameters default to 0, which fails the range check below instead of
                // reaching Argon2.
                int t = (int) Json.lng(kdf.get("t"), 0);
                int m = (int) Json.lng(kdf.get("m"), 0);
                int p = (int) Json.lng(kdf.get("p"), 0);
                // Reject insane parameters from a tampered vault file before
                // they allocate memory (DoS / OOM guard).
                if (t < 1 || t > 20 || m < 8 || m > 2_097_152 || p < 1 || p > 16) {
                    throw new VaultError("The vault file has invalid key-derivation settings.");
                }
                // If the heap cap can't hold twice the Argon2 memory, fail with
                // guidance instead of OutOfMemoryError mid-unlock.
                long needBytes = m * 1024L * 2L;
                if (needBytes > Runtime.getRuntime().maxMemory()) {
                    throw new VaultError("Not enough memory to unlock this vault ("
                            + (m / 1024) + " MiB needed). Start SafeCookie with more memory: "
                            + "java -Xmx1g -jar safecookie.jar");
                }
                // The 32-byte output is the key-encryption key itself, or the HKDF input when a
                // device key is mixed in.
                return Argon2.argon2id(pw, salt, t, m, p, 32);
            }
            if (name.equals("scrypt")) {
                // Reject parameter bombs (n etc.) from tampered/foreign files.
                int n = (int) Json.lng(kdf.get("n"), 0);
                int r = (int) Json.lng(kdf.get("r"), 0);
                int p = (int) Json.lng(kdf.get("p"), 0);
                // n must lie between 16384 and 2,097,152, and r and p between 1 and 16; absent
                // values read as 0 and are rejected.
                if (n < 16384 || n > 2_097_152 || r < 1 || r > 16 || p < 1 || p > 16) {
                    throw new VaultError("The vault file has invalid key-derivation settings.");
                }
                return Scrypt.scrypt(pw, salt, n, r, p, 32);
            }
            // Any name other than argon2id or scrypt ends here.
            throw new VaultError("Unknown key-derivation method in the vault file.");
        } catch (VaultError e) {
            // Rethrown unchanged so the specific guard messages above are not rewrapped as "Key
            // derivation failed".
            throw e;
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError gets the same guidance as the pre-check, covering cases the heap
            // estimate did not catch.
            throw new VaultError("Not enough memory to unlock this vault. "
                    + "Start SafeCookie with more memory: java -Xmx1g -jar safecookie.jar");
        } catch (Throwable t) {
            throw new VaultError("Key derivation failed: " + t);
        } finally {
            Crypto.wipe(pw);
        }
    }

    // Format versions and the AEAD associated data that binds each wrapped DEK
    // to its declared version (so a v2 ciphertext can't be replayed as v3).
    static final byte[] AAD2 = Crypto.utf8("SafeCookie-vault-v2");
    static final byte[] AAD3 = Crypto.utf8("SafeCookie-vault-v3");

    private static byte[] aad(Map<String, Object> wrap) {
        // A block without "av" counts as version 2, so v2 files keep opening with AAD2; av=3
        // selects AAD3. The choice is made per block, so wrap and rec can differ.
        return Json.lng(wrap.get("av"), 2) >= 3 ? AAD3 : AAD2;
    }

    /** AES-256-GCM open, mapping an authentication-tag failure (= wrong secret). */
    static byte[] aeadOpen(byte[] key, byte[] nonce, byte[] ct, byte[] aad) throws BadSecret {
        try {
            // A tag failure means the key, nonce, AAD or ciphertext did not match, and it is
            // reported here as a wrong secret.
            return Crypto.gcmDecrypt(key, nonce, ct, aad);
        } catch (Crypto.BadTag t) {
            throw new BadSecret("Wrong password or recovery key.");
        }
    }

    static byte[] recKek(byte[] recoveryRaw, byte[] salt) {
        // The recovery KEK is a single HKDF of the 20 raw key bytes with the block's own salt, so
        // each newRecovery yields an unrelated KEK.
        return Crypto.hkdf(recoveryRaw, Crypto.utf8("safecookie/recovery/v2"), salt);
    }

    /**
     * Splits the Base32 text into groups of four joined by dashes. For a 10-character string
     * ABCDEFGHIJ the loop yields ABCD-EFGH-IJ, and the last group takes whatever is left.
     */
    public static String recFmt(byte[] raw) {
        String s = Crypto.b32(raw);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i += 4) {
            if (i > 0) out.append('-');
            out.append(s, i, Math.min(s.length(), i + 4));
        }
        return out.toString();
    }

    static byte[] recParse(String key) throws BadSecret {
        StringBuilder s = new StringBuilder();
        // Uppercasing and dropping every non-letter, non-digit character removes recFmt's dashes
        // and any spaces, so a pasted key parses in either case.
        for (char c : (key == null ? "" : key).toUpperCase().toCharArray()) {
            if (Character.isLetterOrDigit(c)) s.append(c);
        }
        try {
            byte[] raw = Crypto.b32d(s.toString());
            // Only a decode of exactly 20 bytes, the size wrapRecovery generates, is accepted;
            // this throw is a BadSecret itself, not the catch below.
            if (raw.length != 20) throw new BadSecret("That isn't a valid recovery key.");
            return raw;
        } catch (IllegalArgumentException e) {
            throw new BadSecret("That isn't a valid recovery key.");
        }
    }

    // -- vault file ------------------------------------------------------------

    static Map<String, Object> load() throws VaultError {
        return load(AppPaths.VAULT_FILE);
    }

    /**
     * Authenticate a vault file at {@code path} against credentials and return
     * its DEK. Accepts v2/v3 vault layouts. Does not touch the live session.
     */
    public static byte[] dekFrom(Path path, String password, String recoveryKey) throws VaultError {
        // Reads and unwraps only. The returned DEK belongs to the caller, and the static slots,
        // Store and cached Fernet are left as they are.
        Map<String, Object> vault = load(path);
        char[] pw = password == null ? new char[0] : password.toCharArray();
        try {
            // A non-blank recovery key takes precedence. A null or blank one falls back to the
            // password, and a null password is treated as empty.
            return recoveryKey != null && !recoveryKey.isBlank()
                    ? dekFromRecovery(vault, recoveryKey)
                    : dekFromPassword(vault, pw);
        } finally {
            Crypto.wipe(pw);
        }
    }

    static Map<String, Object> load(Path path) throws VaultError {
        try {
            // Any read, parse or layout failure becomes one VaultError carrying the cause's
            // message. That includes a version other than 2 or 3 and a missing kdf, wrap or rec
            // block.
            String text = Files.readString(path, StandardCharsets.UTF_8);
            Map<String, Object> v = Json.parseObject(text);
            long ver = Json.lng(v.get("v"), 0);
            if ((ver == 2 || ver == 3) && v.containsKey("kdf") && v.containsKey("wrap") && v.containsKey("rec")) {
                return v;
            }
            throw new IllegalStateException("unexpected layout");
        } catch (Exception e) {
            throw new VaultError("The vault file is damaged or unreadable ("
                    + e.getMessage() + ").");
        }
    }

    static void save(Map<String, Object> vault) throws VaultError {
        try {
            // The backup copy is best-effort: a failed copy is ignored and the write still goes
            // ahead, leaving the previous file as vault.json.bak beside it when the copy succeeds.
            if (Files.exists(AppPaths.VAULT_FILE)) {
                try {
                    Files.copy(AppPaths.VAULT_FILE, AppPaths.VAULT_FILE.resolveSibling("vault.json.bak"),
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ignored) {
                }
            }
            // Only a failure of the vault write itself is reported, as VaultError.
            Store.atomicWrite(AppPaths.VAULT_FILE, Json.write(vault).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new VaultError("Couldn't save the vault: " + e.getMessage());
        }
    }

    // -- wrapping the DEK ------------------------------------------------------

    /** KDF + wrap parameters, and the device fingerprint when a device key is mixed in. */
    record Wrapped(Map<String, Object> kdf, Map<String, Object> wrap, String fp) {}

    /** AES-GCM-wrap the DEK under the password KEK, then seal it with DPAPI when available. */
    static Wrapped wrapPassword(byte[] dek, char[] pw, Preset preset, byte[] device, int version) throws VaultError {
        // The kdf map later gains salt and dev, so it records exactly the parameters
        // dekFromPassword needs to derive this KEK again.
        Map<String, Object> kdf = Json.obj("name", "argon2id", "t", preset.t, "m", preset.m, "p", preset.p);
        byte[] salt = Crypto.random(16);
        // A fresh 16-byte salt on each wrap means a re-wrap yields a new KEK even when the
        // password is unchanged.
        byte[] base = kdfRun(pw, salt, kdf);
        // With a device key, the KEK is bound to this PC as well as the password.
        byte[] kek = device == null ? base : Crypto.hkdf(base, Crypto.utf8("safecookie/kek/v3"), device);
        byte[] wrapNonce = Crypto.random(12);
        // The AAD chosen here must match what aad() will pick from the "av" written below: av is
        // stored only for version 3, and its absence reads back as 2.
        byte[] wrapCt = Crypto.gcmEncrypt(kek, wrapNonce, dek, version >= 3 ? AAD3 : AAD2);
        // When device is null, kek and base are the same array, so the second wipe repeats on
        // already cleared bytes.
        Crypto.wipe(base);
        Crypto.wipe(kek);
        byte[] sealed = Win.dpapi(true, wrapCt, salt); // null when DPAPI is unavailable
        kdf.put("salt", Crypto.b64(salt));
        // "dev" is the flag dekFromPassword checks to decide whether to mix the device key in
        // again.
        if (device != null) kdf.put("dev", true);
        Map<String, Object> wrap = Json.obj(
                "nonce", Crypto.b64(wrapNonce),
                "ct", Crypto.b64(sealed != null ? sealed : wrapCt),
                "dpapi", sealed != null);
        if (version >= 3) wrap.put("av", version);
        // The fingerprint lets Device.load find the same device key later; it is null for a
        // password-only KEK.
        return new Wrapped(kdf, wrap, device == null ? null : Device.fingerprint(device));
    }

    record Rec(String code, Map<String, Object> rec) {}

    static Rec wrapRecovery(byte[] dek, int version) {
        // The recovery code is 20 random bytes. Only its formatted text leaves this method, while
        // the vault keeps the salt, the nonce and the wrapped DEK.
        byte[] raw = Crypto.random(20);
        byte[] salt = Crypto.random(16);
        byte[] nonce = Crypto.random(12);
        byte[] ct = Crypto.gcmEncrypt(recKek(raw, salt), nonce, dek, version >= 3 ? AAD3 : AAD2);
        Map<String, Object> rec = Json.obj("salt", Crypto.b64(salt), "nonce", Crypto.b64(nonce), "ct", Crypto.b64(ct));
        if (version >= 3) rec.put("av", version);
        return new Rec(recFmt(raw), rec);
    }

    /** Derive & decrypt the DEK from the master password. Throws BadSecret if wrong. */
    static byte[] dekFromPassword(Map<String, Object> vault, char[] pw) throws VaultError {
        Map<String, Object> kdf = Json.asMap(vault.get("kdf"));
        Map<String, Object> wrap = Json.asMap(vault.get("wrap"));
        // The same salt serves as the KDF salt and as the DPAPI argument, matching wrapPassword.
        byte[] salt = Crypto.b64d(Json.str(kdf.get("salt")));
        byte[] base = kdfRun(pw, salt, kdf);
        byte[] kek = base;
        boolean ownDev = false;
        // Mirrors wrapPassword. With "dev" set, the device key named by the stored fingerprint is
        // loaded and mixed in under the same HKDF label; otherwise the raw KDF output is the KEK.
        if (Json.bool(kdf.get("dev"))) {
            byte[] dev = Device.load(Json.str(vault.get("fp")));
            kek = Crypto.hkdf(base, Crypto.utf8("safecookie/kek/v3"), dev);
            Crypto.wipe(dev);
            ownDev = true;
        }
        try {
            byte[] core = Crypto.b64d(Json.str(wrap.get("ct")));
            if (Json.bool(wrap.get("dpapi"))) {
                // A null from unsealing is reported as DpapiError, pointing the user to the
                // recovery route, which does not use DPAPI.
                core = Win.dpapi(false, core, salt);
                if (core == null) {
                    throw new DpapiError(
                        "This vault was created under another Windows account or on another PC. Use your recovery key.");
                }
            }
            return aeadOpen(kek, Crypto.b64d(Json.str(wrap.get("nonce"))), core, aad(wrap));
        } finally {
            Crypto.wipe(base);
            // ownDev keeps kek from being wiped a second time when it is the same array as base.
            if (ownDev) Crypto.wipe(kek);
        }
    }

    static byte[] dekFromRecovery(Map<String, Object> vault, String recoveryKey) throws VaultError {
        Map<String, Object> rec = Json.asMap(vault.get("rec"));
        // A malformed key fails here as BadSecret, before any derivation.
        byte[] raw = recParse(recoveryKey);
        byte[] kek = recKek(raw, Crypto.b64d(Json.str(rec.get("salt"))));
        return aeadOpen(kek, Crypto.b64d(Json.str(rec.get("nonce"))),
                Crypto.b64d(Json.str(rec.get("ct"))), aad(rec));
    }

    // -- unlocking -------------------------------------------------------------

    /** Derive the store and Fernet keys from a DEK without touching the live session. */
    public static Keys deriveKeys(byte[] dek) {
        // These labels must stay identical to those in setKeys, or keys derived here would not
        // match a live session's keys.
        return new Keys(Crypto.hkdf(dek, Crypto.utf8("safecookie/store/v3"), null),
                Crypto.hkdf(dek, Crypto.utf8("safecookie/fernet/v2"), null));
    }

    /**
     * Derives all three keys, installs them and drops the cached Fernet under LOCK, then wipes the
     * local copies and the caller's DEK. Callers must not use dek after this call.
     */
    private static void setKeys(byte[] dek) {
        byte[] store = Crypto.hkdf(dek, Crypto.utf8("safecookie/store/v3"), null);
        byte[] fernetRaw = Crypto.hkdf(dek, Crypto.utf8("safecookie/fernet/v2"), null);
        byte[] ram = Crypto.hkdf(dek, Crypto.utf8("safecookie/ram/v1"), null);
        synchronized (LOCK) {
            SEAL.set(store, fernetRaw, ram);
            FERNET = null;
        }
        Crypto.wipe(store);
        Crypto.wipe(fernetRaw);
        Crypto.wipe(ram);
        Crypto.wipe(dek);
    }

    /**
     * Compared after lowercasing, so case variants of these entries are rejected too.
     */
    private static final Set<String> WEAK = Set.of(
            "password", "password1", "1234567890", "qwertyuiop", "0123456789",
            "iloveyou12", "1q2w3e4r5t");

    /** @return rejection reason, or null if acceptable. */
    public static String passwordProblem(String password) {
        // Counts code points, not chars, so a character outside the BMP counts once. For example,
        // "aaaaabbbbb" passes this length test but fails the next one, having only 2 distinct code
        // points.
        if (password == null || password.codePointCount(0, password.length()) < 10) {
            return "Use at least 10 characters \u2014 a short sentence works well.";
        }
        if (password.codePoints().distinct().count() < 5 || WEAK.contains(password.toLowerCase())) {
            return "That password is too easy to guess.";
        }
        return null;
    }

    public static String passwordProblem(char[] password) {
        return passwordProblem(password == null ? null : new String(password));
    }

    /** Create a new vault. Returns the recovery key (shown once). */
    public static String setup(char[] masterPassword, Preset preset) throws VaultError {
        // Order matters here. The password is checked before any key material is made, and the
        // file is saved before the keys go live.
        if (exists()) throw new VaultError("A vault already exists.");
        String problem = passwordProblem(masterPassword);
        if (problem != null) throw new VaultError(problem);

        byte[] dek = Crypto.random(32);
        byte[] device = Device.createOrLoad();
        Wrapped w = wrapPassword(dek, masterPassword, preset, device, 3);
        // The recovery wrapping has to happen before setKeys below, which wipes dek.
        Rec r = wrapRecovery(dek, 3);
        Crypto.wipe(device);

        Map<String, Object> vault = Json.obj(
                "v", 3, "kdf", w.kdf(), "wrap", w.wrap(), "rec", r.rec(), "fp", w.fp());
        save(vault);
        setKeys(dek);
        Store.open();
        return r.code();
    }

    public static String setup(String masterPassword) throws VaultError {
        char[] pw = masterPassword.toCharArray();
        try {
            return setup(pw, Preset.STANDARD);
        } finally {
            Crypto.wipe(pw);
        }
    }

    public static void unlock(char[] password, String recoveryKey) throws VaultError {
        Map<String, Object> vault = load();
        // Any non-null recovery key selects the recovery route here; a null password is read as
        // empty.
        byte[] dek = recoveryKey != null
                ? dekFromRecovery(vault, recoveryKey) : dekFromPassword(vault, password == null ? new char[0] : password);
        setKeys(dek);
        try {
            Store.open();
        } catch (VaultError e) {
            // If the store cannot open, lock clears the keys just set and runs the listeners, so
            // no half-unlocked session remains.
            lock();
            throw e;
        }
    }

    public static void unlock(String password, String recoveryKey) throws VaultError {
        char[] pw = password == null ? null : password.toCharArray();
        try {
            unlock(pw, recoveryKey);
        } finally {
            Crypto.wipe(pw);
        }
    }

    public static boolean verifyPassword(char[] password) {
        try {
            // Runs the full KDF and unwrap without touching the session. Any VaultError, including
            // an unreadable file or a DPAPI failure, yields false.
            byte[] dek = dekFromPassword(load(), password == null ? new char[0] : password);
            Crypto.wipe(dek);
            return true;
        } catch (VaultError e) {
            return false;
        }
    }

    public static boolean verifyPassword(String password) {
        char[] pw = password == null ? null : password.toCharArray();
        try {
            return verifyPassword(pw);
        } finally {
            Crypto.wipe(pw);
        }
    }

    private static Preset presetOf(Map<String, Object> kdf) {
        // Existing vaults keep the preset they were created with, so re-wrapping
        // never silently downgrades the KDF.
        return Json.lng(kdf.get("m"), 0) >= Preset.STRONG.m ? Preset.STRONG : Preset.STANDARD;
    }

    public static void changePassword(char[] oldPw, char[] newPw) throws VaultError {
        Map<String, Object> vault = load();
        // The old password is checked first, so a wrong one fails with BadSecret before the new
        // password is judged.
        byte[] dek = dekFromPassword(vault, oldPw);
        String problem = passwordProblem(newPw);
        if (problem != null) throw new VaultError(problem);
        // Re-wrap under the same device key when the vault already uses one.
        boolean wasDev = Json.bool(Json.asMap(vault.get("kdf")).get("dev"));
        byte[] device = wasDev ? Device.load(Json.str(vault.get("fp"))) : null;
        // The version is kept: a v2 vault is re-wrapped as v2 and a v3 one as v3. "rec" and "fp"
        // are untouched, and the recovery key still opens the unchanged DEK.
        int version = (int) Json.lng(vault.get("v"), 2);
        Wrapped w = wrapPassword(dek, newPw, presetOf(Json.asMap(vault.get("kdf"))), device,
                version >= 3 ? 3 : 2);
        Crypto.wipe(dek);
        Crypto.wipe(device);
        vault.put("kdf", w.kdf());
        vault.put("wrap", w.wrap());
        save(vault);
    }

    public static void changePassword(String oldPw, String newPw) throws VaultError {
        char[] o = oldPw.toCharArray();
        char[] n = newPw.toCharArray();
        try {
            changePassword(o, n);
        } finally {
            Crypto.wipe(o);
            Crypto.wipe(n);
        }
    }

    /** Issue a new recovery key (invalidates the old one). Password-gated. */
    public static String newRecovery(char[] password) throws VaultError {
        Map<String, Object> vault = load();
        byte[] dek = dekFromPassword(vault, password);
        // Replacing the whole "rec" block discards the previous wrapping, which is what stops the
        // old code from working.
        Rec r = wrapRecovery(dek, Json.lng(vault.get("v"), 2) >= 3 ? 3 : 2);
        Crypto.wipe(dek);
        vault.put("rec", r.rec());
        save(vault);
        return r.code();
    }

    public static String newRecovery(String password) throws VaultError {
        char[] pw = password.toCharArray();
        try {
            return newRecovery(pw);
        } finally {
            Crypto.wipe(pw);
        }
    }

    public static void upgrade(char[] password, Preset preset) throws VaultError {
        Map<String, Object> old = load();
        byte[] dek = dekFromPassword(old, password);
        // Upgrading also lifts the vault to v3 (device key mixed into the KEK).
        byte[] device = Device.createOrLoad();
        Wrapped w = wrapPassword(dek, password, preset, device, 3);
        Crypto.wipe(dek);
        Crypto.wipe(device);
        // Only v, kdf, wrap and fp change. A v2 vault's "rec" block has no "av", so aad() still
        // opens it with AAD2 after the lift to v3.
        old.put("v", 3);
        old.put("kdf", w.kdf());
        old.put("wrap", w.wrap());
        old.put("fp", w.fp());
        save(old);
    }

    // -- status summary --------------------------------------------------------

    /** @return [encryption, keystore] status pair. */
    public static String[] encryptionStatus() {
        try {
            Map<String, Object> vault = load();
            Map<String, Object> kdf = Json.asMap(vault.get("kdf"));
            boolean dev = Json.bool(kdf.get("dev"));
            // Example: m=65536 with dev and dpapi set gives "Argon2id 64 MiB · device key ·
            // Windows DPAPI · recovery key set"; a missing m leaves out the size part.
            long m = Json.lng(kdf.get("m"), 0);
            boolean sealed = Json.bool(Json.asMap(vault.get("wrap")).get("dpapi"));

            String encryption = "AES-256-GCM";
            String keystore = "Argon2id "
                    + (m > 0 ? (m / 1024) + " MiB \u00b7 " : "")
                    + (dev ? "device key \u00b7 " : "no device key \u00b7 ")
                    + (sealed ? "Windows DPAPI" : "no DPAPI seal")
                    + " \u00b7 recovery key set";
            return new String[] {encryption, keystore};
        } catch (VaultError e) {
            // An unreadable vault yields a fixed generic pair instead of an error.
            return new String[] {"AES-256-GCM", "Master password"};
        }
    }

    public static boolean isStrong() {
        try {
            // Reads the stored memory cost directly, so a vault counts as strong when its m is at
            // least STRONG.m.
            return Json.lng(Json.asMap(load().get("kdf")).get("m"), 0) >= Preset.STRONG.m;
        } catch (VaultError e) {
            return false;
        }
    }

    public static boolean isV3() {
        try {
            // A missing "v" reads as 2, and any load failure also reports false.
            return Json.lng(load().get("v"), 2) >= 3;
        } catch (VaultError e) {
            return false;
        }
    }
}
