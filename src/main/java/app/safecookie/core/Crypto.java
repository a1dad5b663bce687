package app.safecookie.core;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

/** Small crypto toolbox: encodings, hashes, HMAC/HKDF, PBKDF2 and AES-256-GCM. */
public final class Crypto {

    private Crypto() {}

    /** An AES-GCM authentication tag didn't verify (wrong key or tampered data). */
    public static final class BadTag extends Exception {
        public BadTag() { super("Authentication failed."); }
    }

    private static final SecureRandom RNG = new SecureRandom();

    public static SecureRandom rng() { return RNG; }

    public static byte[] random(int n) {
        byte[] b = new byte[n];
        RNG.nextBytes(b);
        return b;
    }

    public static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    /** UTF-8 bytes of a password, without making a String of it. */
    public static byte[] passwordBytes(char[] pw) {
        ByteBuffer bb = StandardCharsets.UTF_8.encode(CharBuffer.wrap(pw == null ? new char[0] : pw));
        byte[] out = Arrays.copyOfRange(bb.array(), bb.position(), bb.limit());
        Arrays.fill(bb.array(), (byte) 0);
        return out;
    }

    public static void wipe(byte[] b) { if (b != null) Arrays.fill(b, (byte) 0); }

    public static void wipe(char[] c) { if (c != null) Arrays.fill(c, '\0'); }

    // -- encodings ---------------------------------------------------------------

    public static String hex(byte[] b) { return HexFormat.of().formatHex(b); }

    public static byte[] unhex(String s) { return HexFormat.of().parseHex(s); }

    public static String b64(byte[] b) { return Base64.getEncoder().encodeToString(b); }

    public static byte[] b64d(String s) { return Base64.getDecoder().decode(s); }

    private static final String B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    /** RFC 4648 base32, upper case, no padding. */
    public static String b32(byte[] b) {
        StringBuilder out = new StringBuilder();
        int buf = 0, bits = 0;
        for (byte x : b) {
            buf = (buf << 8) | (x & 0xff);
            bits += 8;
            while (bits >= 5) {
                out.append(B32.charAt((buf >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        if (bits > 0) out.append(B32.charAt((buf << (5 - bits)) & 31));
        return out.toString();
    }

    /** Decode upper-case RFC 4648 base32 (padding optional); bad input throws IllegalArgumentException. */
    public static byte[] b32d(String s) {
        String t = s.replaceAll("=+$", "");
        ByteBuffer out = ByteBuffer.allocate(t.length() * 5 / 8);
        int buf = 0, bits = 0;
        for (int i = 0; i < t.length(); i++) {
            int v = B32.indexOf(t.charAt(i));
            if (v < 0) throw new IllegalArgumentException("Not base32: " + t.charAt(i));
            buf = (buf << 5) | v;
            bits += 5;
            if (bits >= 8) {
                out.put((byte) (buf >> (bits - 8)));
                bits -= 8;
            }
        }
        return out.array();
    }

    // -- hashes and MACs ---------------------------------------------------------

    public static boolean constEq(byte[] a, byte[] b) { return MessageDigest.isEqual(a, b); }

    public static boolean constEq(String a, String b) {
        return a != null && b != null && MessageDigest.isEqual(utf8(a), utf8(b));
    }

    public static byte[] digest(String alg, byte[] data) {
        try {
            return MessageDigest.getInstance(alg).digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String sha1Hex(byte[] data) { return hex(digest("SHA-1", data)); }

    public static String sha256Hex(byte[] data) { return hex(digest("SHA-256", data)); }

    /** HMAC-SHA256 over the concatenated parts. */
    public static byte[] hmacSha256(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] p : parts) mac.update(p);
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** HKDF-SHA256 (RFC 5869) with 32 bytes of output; a null salt is 32 zero bytes. */
    public static byte[] hkdf(byte[] ikm, byte[] info, byte[] salt) {
        byte[] prk = hmacSha256(salt == null ? new byte[32] : salt, ikm);
        byte[] okm = hmacSha256(prk, info, new byte[] {1});
        wipe(prk);
        return okm;
    }

    /** PBKDF2-HMAC-SHA256 over raw password bytes. */
    public static byte[] pbkdf2Sha256(byte[] password, byte[] salt, int iterations, int len) {
        PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SHA256Digest());
        gen.init(password, salt, iterations);
        return ((KeyParameter) gen.generateDerivedParameters(len * 8)).getKey();
    }

    public static byte[] pbkdf2Sha256(String password, byte[] salt, int iterations, int len) {
        byte[] pw = utf8(password);
        try {
            return pbkdf2Sha256(pw, salt, iterations, len);
        } finally {
            wipe(pw);
        }
    }

    // -- AES-256-GCM ---------------------------------------------------------------

    private static Cipher gcm(int mode, byte[] key, byte[] nonce, byte[] aad) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        if (aad != null) c.updateAAD(aad);
        return c;
    }

    /** Returns ciphertext followed by the 16-byte tag. */
    public static byte[] gcmEncrypt(byte[] key, byte[] nonce, byte[] plain, byte[] aad) {
        try {
            return gcm(Cipher.ENCRYPT_MODE, key, nonce, aad).doFinal(plain);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] gcmDecrypt(byte[] key, byte[] nonce, byte[] ctAndTag, byte[] aad) throws BadTag {
        try {
            return gcm(Cipher.DECRYPT_MODE, key, nonce, aad).doFinal(ctAndTag);
        } catch (AEADBadTagException e) {
            throw new BadTag();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
