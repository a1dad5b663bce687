package app.safecookie.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The vault's tables (key → JSON text rows), one file per table in
 * {@link AppPaths#STORE}, each AES-256-GCM-encrypted with {@link Vault#storeKey()}
 * and bound to its table name. Every call decrypts the file, works on it and
 * drops the plaintext, so no decrypted table stays in memory between calls.
 */
public final class Store {

    private Store() {}

    private static final Object LOCK = new Object();
    private static boolean open;

    /** Open the store for this unlock session; a wrong key or a damaged table is refused. */
    public static void open() throws Vault.VaultError {
        synchronized (LOCK) {
            open = true;
            try (var files = Files.list(AppPaths.STORE)) {
                for (Path f : files.toList()) {
                    String name = f.getFileName().toString();
                    if (name.endsWith(".enc")) read(name.substring(0, name.length() - 4));
                }
            } catch (IOException | RuntimeException e) {
                open = false;
                throw new Vault.VaultError("The saved data couldn't be opened with this key, or is damaged.");
            }
        }
    }

    public static void close() {
        synchronized (LOCK) {
            open = false;
        }
    }

    private static Path file(String table) { return AppPaths.STORE.resolve(table + ".enc"); }

    private static byte[] aad(String table) { return Crypto.utf8("safecookie/store/" + table); }

    private static byte[] key() {
        if (!open) throw new IllegalStateException("SafeCookie is locked.");
        try {
            return Vault.storeKey();
        } catch (Vault.VaultLocked e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /** Decrypt a whole table; a missing file is an empty table. */
    private static Map<String, String> read(String table) throws IOException {
        byte[] k = key();
        try {
            Path f = file(table);
            if (!Files.exists(f)) return new LinkedHashMap<>();
            byte[] raw = Files.readAllBytes(f);
            if (raw.length < 12) throw new IOException("table " + table + " is damaged");
            byte[] plain = Crypto.gcmDecrypt(k, Arrays.copyOf(raw, 12), Arrays.copyOfRange(raw, 12, raw.length), aad(table));
            Map<String, String> rows = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : Json.parseObject(new String(plain, StandardCharsets.UTF_8)).entrySet()) {
                rows.put(e.getKey(), Json.str(e.getValue()));
            }
            Crypto.wipe(plain);
            return rows;
        } catch (Crypto.BadTag e) {
            throw new IOException("table " + table + " doesn't open with this key");
        } finally {
            Crypto.wipe(k);
        }
    }

    private static void write(String table, Map<String, String> rows) throws IOException {
        byte[] k = key();
        try {
            byte[] nonce = Crypto.random(12);
            byte[] plain = Json.write(rows).getBytes(StandardCharsets.UTF_8);
            byte[] ct = Crypto.gcmEncrypt(k, nonce, plain, aad(table));
            Crypto.wipe(plain);
            byte[] out = Arrays.copyOf(nonce, 12 + ct.length);
            System.arraycopy(ct, 0, out, 12, ct.length);
            atomicWrite(file(table), out);
        } finally {
            Crypto.wipe(k);
        }
    }

    private static Map<String, String> rows(String table) {
        try {
            return read(table);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void save(String table, Map<String, String> rows) {
        try {
            write(table, rows);
        } catch (IOException e) {
            throw new IllegalStateException("Couldn't save " + table + ": " + e.getMessage(), e);
        }
    }

    // -- table calls -------------------------------------------------------------

    public static String get(String table, String key) {
        synchronized (LOCK) {
            return rows(table).get(key);
        }
    }

    public static void put(String table, String key, String value) {
        synchronized (LOCK) {
            Map<String, String> m = rows(table);
            m.put(key, value);
            save(table, m);
        }
    }

    /** Add or replace rows; with {@code replace} the table ends up holding exactly {@code rows}. */
    public static void putAll(String table, Map<String, String> rows, boolean replace) {
        synchronized (LOCK) {
            Map<String, String> m = replace ? new LinkedHashMap<>() : rows(table);
            m.putAll(rows);
            save(table, m);
        }
    }

    public static void delete(String table, String... keys) {
        synchronized (LOCK) {
            Map<String, String> m = rows(table);
            for (String k : keys) m.remove(k);
            save(table, m);
        }
    }

    /** Every row, in insertion order. */
    public static Map<String, String> all(String table) {
        synchronized (LOCK) {
            return rows(table);
        }
    }

    public static List<String> values(String table) {
        synchronized (LOCK) {
            return new ArrayList<>(rows(table).values());
        }
    }

    public static int count(String table) {
        synchronized (LOCK) {
            return rows(table).size();
        }
    }

    /** Write via a sibling temp file and a rename, so a crash never leaves half a file. Works while locked. */
    public static void atomicWrite(Path target, byte[] data) throws IOException {
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.write(tmp, data);
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
