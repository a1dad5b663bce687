package app.safecookie.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Fernet tokens (version 0x80, timestamp, IV, AES-128-CBC, HMAC-SHA256), so
 * tokens written by the earlier Python version still open. The raw 32-byte key
 * is the signing half followed by the encryption half.
 */
public final class Fernet {

    public static final class InvalidToken extends Exception {
        public InvalidToken() { super("Invalid token."); }
    }

    private final Supplier<byte[]> key;

    public Fernet(byte[] key) {
        if (key.length != 32) throw new IllegalArgumentException("Fernet key must be 32 bytes.");
        byte[] k = key.clone();
        this.key = k::clone;
    }

    private Fernet(Supplier<byte[]> key) { this.key = key; }

    /** A Fernet that takes its key from {@code key} at each call and wipes it afterwards. */
    public static Fernet sealed(Supplier<byte[]> key) { return new Fernet(key); }

    public String encrypt(String plain) { return encrypt(plain.getBytes(StandardCharsets.UTF_8)); }

    public String encrypt(byte[] plain) {
        byte[] k = key.get();
        try {
            byte[] iv = Crypto.random(16);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 16, 16, "AES"), new IvParameterSpec(iv));
            byte[] ct = c.doFinal(plain);
            ByteBuffer b = ByteBuffer.allocate(1 + 8 + 16 + ct.length + 32);
            b.put((byte) 0x80).putLong(System.currentTimeMillis() / 1000).put(iv).put(ct);
            b.put(Crypto.hmacSha256(Arrays.copyOf(k, 16), Arrays.copyOf(b.array(), b.position())));
            return Base64.getUrlEncoder().encodeToString(b.array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            Crypto.wipe(k);
        }
    }

    public byte[] decrypt(String token) throws InvalidToken {
        byte[] raw;
        try {
            raw = Base64.getUrlDecoder().decode(token.trim());
        } catch (RuntimeException e) {
            throw new InvalidToken();
        }
        // version + timestamp + IV + at least one block + HMAC
        if (raw.length < 1 + 8 + 16 + 16 + 32 || raw[0] != (byte) 0x80 || (raw.length - 57) % 16 != 0) {
            throw new InvalidToken();
        }
        byte[] k = key.get();
        try {
            byte[] mac = Crypto.hmacSha256(Arrays.copyOf(k, 16), Arrays.copyOf(raw, raw.length - 32));
            if (!Crypto.constEq(mac, Arrays.copyOfRange(raw, raw.length - 32, raw.length))) throw new InvalidToken();
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, 16, 16, "AES"), new IvParameterSpec(raw, 9, 16));
            return c.doFinal(raw, 25, raw.length - 57);
        } catch (GeneralSecurityException e) {
            throw new InvalidToken();
        } finally {
            Crypto.wipe(k);
        }
    }

    public String decryptString(String token) throws InvalidToken {
        return new String(decrypt(token), StandardCharsets.UTF_8);
    }
}
