package app.safecookie.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * The per-PC device key in data/device.key, mixed into the password key so a
 * copied vault.json alone can't be attacked. Sealed with DPAPI where Windows
 * offers it.
 */
public final class Device {

    private Device() {}

    private static final byte[] ENTROPY = Crypto.utf8("SafeCookie-device-key");

    private static Path file() { return AppPaths.DATA.resolve("device.key"); }

    /** Short public fingerprint of a device key, stored in the vault file. */
    public static String fingerprint(byte[] key) {
        return Crypto.hex(Crypto.hmacSha256(key, Crypto.utf8("safecookie/device/fp"))).substring(0, 16);
    }

    /** This PC's device key, made and saved on first use. */
    public static byte[] createOrLoad() throws Vault.VaultError {
        if (Files.exists(file())) return read();
        byte[] key = Crypto.random(32);
        byte[] sealed = Win.dpapi(true, key, ENTROPY);
        Map<String, Object> doc = Json.obj("v", 1, "dpapi", sealed != null, "key", Crypto.b64(sealed != null ? sealed : key));
        try {
            Store.atomicWrite(file(), Json.write(doc).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new Vault.VaultError("Couldn't save the device key: " + e.getMessage());
        }
        return key;
    }

    /** The device key whose fingerprint is {@code fp}; refused when missing or different. */
    public static byte[] load(String fp) throws Vault.VaultError {
        if (!Files.exists(file())) {
            throw new Vault.VaultError("This PC's device key (data/device.key) is missing. Use your recovery key.");
        }
        byte[] key = read();
        if (!Crypto.constEq(fingerprint(key), fp)) {
            Crypto.wipe(key);
            throw new Vault.VaultError("This vault belongs to another PC's device key. Use your recovery key.");
        }
        return key;
    }

    private static byte[] read() throws Vault.VaultError {
        try {
            Map<String, Object> doc = Json.parseObject(Files.readString(file(), StandardCharsets.UTF_8));
            byte[] key = Crypto.b64d(Json.str(doc.get("key")));
            if (Json.bool(doc.get("dpapi"))) key = Win.dpapi(false, key, ENTROPY);
            if (key == null || key.length != 32) throw new IllegalStateException("unreadable");
            return key;
        } catch (Exception e) {
            throw new Vault.VaultError("This PC's device key (data/device.key) can't be read. Use your recovery key.");
        }
    }
}
