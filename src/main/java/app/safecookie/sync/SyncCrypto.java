/*
 * Supplies the static crypto and framing helpers for the phone sync channel. A handshake uses
 * newKeyPair, rawPoint and parsePoint to move P-256 public keys as 65-byte arrays, then ecdh for
 * the shared secret. derive hashes the handshake transcript into an HKDF salt and expands it into
 * two traffic keys, an identifier key and a six-character SAS. A Session built from the two
 * traffic keys seals and opens AES-GCM frames, and each direction keeps its own counter that both
 * peers must advance in step. writeFrame and readFrame add and strip the 4-byte length prefix
 * around every message.
 */
package app.safecookie.sync;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto for the phone sync channel: ECDH P-256 → HKDF-SHA256 → AES-GCM with directional keys
 * and a strictly-increasing counter nonce, plus length-prefixed framing.
 */
public final class SyncCrypto {
    private SyncCrypto() {}

    /** SAS alphabet — base32 without 0, 1, I and O. */
    public static final String ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";

    private static final SecureRandom RNG = new SecureRandom();
    /**
     * Filled lazily by p256() and only read through it.
     */
    private static ECParameterSpec P256;

    /**
     * Synchronized, so the parameter lookup runs once and every caller sees the same cached spec.
     */
    private static synchronized ECParameterSpec p256() throws GeneralSecurityException {
        if (P256 == null) {
            java.security.AlgorithmParameters p = java.security.AlgorithmParameters.getInstance("EC");
            p.init(new java.security.spec.ECGenParameterSpec("secp256r1"));
            P256 = p.getParameterSpec(ECParameterSpec.class);
        }
        return P256;
    }

    /** n bytes from a SecureRandom. */
    public static byte[] random(int n) { byte[] b = new byte[n]; RNG.nextBytes(b); return b; }

    // ---- P-256 ECDH ----

    public static KeyPair newKeyPair() throws GeneralSecurityException {
        // Each call makes a fresh pair, so each handshake gets its own ephemeral key.
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new java.security.spec.ECGenParameterSpec("secp256r1"));
        return g.generateKeyPair();
    }

    /** Fixed-width (32-byte) big-endian unsigned — toByteArray may add a leading 0x00 or drop one. */
    private static byte[] unsigned32(java.math.BigInteger v) {
        // toByteArray is signed and minimal: a coordinate with its top bit set comes back as 33
        // bytes with a leading 0x00, and n = 32 copies from index 1 to drop it. A 31-byte value
        // lands in out[1..31], leaving out[0] as the zero pad.
        byte[] be = v.toByteArray(), out = new byte[32];
        int n = Math.min(32, be.length);
        System.arraycopy(be, be.length - n, out, 32 - n, n);
        return out;
    }

    /** Uncompressed 65-byte public point: 0x04 || X || Y. */
    public static byte[] rawPoint(PublicKey pub) {
        // A public key that is not an EC key fails this cast with ClassCastException.
        java.security.interfaces.ECPublicKey ec = (java.security.interfaces.ECPublicKey) pub;
        byte[] out = new byte[65];
        out[0] = 0x04;
        System.arraycopy(unsigned32(ec.getW().getAffineX()), 0, out, 1, 32);
        System.arraycopy(unsigned32(ec.getW().getAffineY()), 0, out, 33, 32);
        return out;
    }

    public static PublicKey parsePoint(byte[] point) throws GeneralSecurityException {
        // Only the uncompressed 0x04 form of exactly 65 bytes is accepted, which is the form
        // rawPoint produces.
        if (point == null || point.length != 65 || point[0] != 0x04) throw new java.security.InvalidKeyException("bad public key");
        java.math.BigInteger x = new java.math.BigInteger(1, java.util.Arrays.copyOfRange(point, 1, 33));
        java.math.BigInteger y = new java.math.BigInteger(1, java.util.Arrays.copyOfRange(point, 33, 65));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new java.security.spec.ECPoint(x, y), p256()));
    }

    /** The ECDH shared secret. */
    public static byte[] ecdh(PrivateKey priv, PublicKey peer) throws GeneralSecurityException {
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        // The raw secret from generateSecret is used by derive as HKDF input.
        ka.init(priv); ka.doPhase(peer, true);
        return ka.generateSecret();
    }

    // ---- HKDF-SHA256 (RFC 5869) ----

    public static byte[] sha256(byte[]... parts) {
        // The parts are hashed back to back, so callers must pass them in the same order on both
        // ends.
        try { MessageDigest md = MessageDigest.getInstance("SHA-256"); for (byte[] p : parts) md.update(p); return md.digest(); }
        catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }

    public static byte[] hmac(byte[] key, byte[]... parts) {
        try { Mac m = Mac.getInstance("HmacSHA256"); m.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] p : parts) m.update(p); return m.doFinal(); }
        catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }

    public static byte[] hkdf(byte[] ikm, byte[] salt, String info) {
        // HKDF extract step; an empty salt is replaced by 32 zero bytes.
        byte[] prk = hmac(salt.length == 0 ? new byte[32] : salt, ikm);
        byte[] infoB = utf8(info);
        // Expand step for the first block only: T(1) = HMAC(prk, info || 0x01), so every result is
        // 32 bytes.
        byte[] block = new byte[infoB.length + 1];
        System.arraycopy(infoB, 0, block, 0, infoB.length); block[block.length - 1] = 1;
        return hmac(prk, block);
    }

    public static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }
    /**
     * Masking with 0xff gives an int from 0 to 255, so each byte becomes exactly two lowercase hex
     * digits.
     */
    public static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x & 0xff)); return s.toString(); }

    /**
     * MessageDigest.isEqual takes time that does not depend on where equal-length arrays first
     * differ.
     */
    public static boolean constEq(byte[] a, byte[] b) { return MessageDigest.isEqual(a, b); }

    /** Six base-32 characters from the first 4 bytes (six 5-bit groups of the low 30 bits). */
    public static String sas(byte[] sas) {
        long x = 0;
        // Packs the first four bytes big-endian into 32 bits; the array must hold at least four
        // bytes.
        for (int i = 0; i < 4; i++) x = (x << 8) | (sas[i] & 0xff);
        StringBuilder out = new StringBuilder();
        // The shifts 25, 20, 15, 10, 5 and 0 read bits 29 down to 0 and drop the top two bits. For
        // example, bytes 00 00 00 21 give x = 33, and the code is "222233".
        for (int i = 0; i < 6; i++) out.append(ALPHABET.charAt((int) ((x >>> (25 - 5 * i)) & 0x1F)));
        return out.toString();
    }

    /** Uppercase the code and keep only A-Z and 0-9. */
    public static String normalizeCode(String code) {
        StringBuilder out = new StringBuilder();
        // A null code becomes an empty string; for example "ab-12 cd" becomes "AB12CD".
        for (char c : (code == null ? "" : code).toUpperCase().toCharArray())
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) out.append(c);
        return out.toString();
    }

    // ---- key derivation from the ECDH shared secret ----

    public static final class Keys {
        /** client→mac key */
        public final byte[] c2m;
        /** mac→client key */
        public final byte[] m2c;
        /** handshake-derived identifier key */
        public final byte[] idx;
        /** six-char Short Authentication String */
        public final String sas;
        /**
         * Package-private, so outside this package only derive produces Keys.
         */
        Keys(byte[] c2m, byte[] m2c, byte[] idx, String sas) {
            this.c2m = c2m; this.m2c = m2c; this.idx = idx; this.sas = sas;
        }
    }

    public static Keys derive(byte[] shared, byte[] cPub, byte[] mPub, byte[] nonce, byte[] confirm) {
        // The salt ties all four outputs to both public keys, the client nonce and the server
        // confirm bytes. A peer that saw a different value gets different keys and a different
        // SAS.
        byte[] th = sha256(utf8("SCSYNC1"), cPub, mPub, nonce, confirm);
        // Each distinct info label yields an independent 32-byte value from the same secret and
        // salt.
        return new Keys(hkdf(shared, th, "SCSYNC1 c2m"),
                        hkdf(shared, th, "SCSYNC1 m2c"),
                        hkdf(shared, th, "SCSYNC1 idx"),
                        sas(hkdf(shared, th, "SCSYNC1 sas")));
    }

    // ---- AES-GCM sessions with a strictly-increasing integer counter nonce ----

    public static final class Session {
        private final byte[] sendKey, recvKey;
        private final byte sendDir, recvDir;
        /**
         * Both start at zero, so one side's sendCtr must track the peer's recvCtr frame by frame.
         */
        private long sendCtr = 0, recvCtr = 0;

        public Session(byte[] sendKey, byte[] recvKey, boolean isClient) {
            this.sendKey = sendKey;
            this.recvKey = recvKey;
            // The direction byte goes into the AAD, so a frame sealed by this side fails
            // authentication if it is fed back into this side's own open.
            this.sendDir = (byte) (isClient ? 'C' : 'S');
            this.recvDir = (byte) (isClient ? 'S' : 'C');
        }

        /**
         * Turns "SCSYNC1." into "SCSYNC1C" or "SCSYNC1S".
         */
        private static byte[] aad(byte dir) { byte[] a = SyncCrypto.utf8("SCSYNC1."); a[a.length - 1] = dir; return a; }

        private static byte[] nonce(long n) {
            // For example, n = 5 gives eleven zero bytes followed by 0x05.
            return ByteBuffer.allocate(12).putInt(0).putLong(n).array(); // 4 zero || 8-byte BE counter
        }

        public synchronized byte[] seal(byte[] plaintext) throws GeneralSecurityException {
            // Post-increment: the first frame uses counter 0, and no counter value is reused under
            // this key.
            long n = sendCtr++;
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sendKey, "AES"), new GCMParameterSpec(128, nonce(n)));
            c.updateAAD(aad(sendDir));
            byte[] ct = c.doFinal(plaintext); // ciphertext || 16-byte tag
            // Frame = 8-byte counter || ciphertext || tag; a 10-byte plaintext yields 8 + 10 + 16
            // = 34 bytes.
            return ByteBuffer.allocate(8 + ct.length).putLong(n).put(ct).array();
        }

        public synchronized byte[] open(byte[] frame) throws GeneralSecurityException {
            // 24 bytes is the counter plus the tag, which is an empty plaintext.
            if (frame.length < 8 + 16) throw new GeneralSecurityException("short frame");
            long got = ByteBuffer.wrap(frame, 0, 8).getLong();
            // Only the exact next counter passes, so a skipped or repeated frame is rejected
            // before decryption.
            if (got != recvCtr) throw new GeneralSecurityException("out-of-order or replayed frame");
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(recvKey, "AES"), new GCMParameterSpec(128, nonce(got)));
            c.updateAAD(aad(recvDir));
            byte[] pt = c.doFinal(frame, 8, frame.length - 8);
            // The counter advances only after doFinal has checked the tag, so a forged frame
            // leaves recvCtr unchanged.
            recvCtr++;
            return pt;
        }

        /**
         * Zeroes the arrays given to the constructor in place; any other holder of those same
         * arrays, such as a Keys object, sees zeros too.
         */
        public void wipe() { java.util.Arrays.fill(sendKey, (byte) 0); java.util.Arrays.fill(recvKey, (byte) 0); }
    }

    // ---- framing: 4-byte big-endian length + body ----

    public static final int MAX_FRAME = 12 * 1024 * 1024;

    public static void writeFrame(OutputStream out, byte[] frame) throws IOException {
        // Big-endian length; for example 300 is written as 00 00 01 2C. Flushing sends each frame
        // at once.
        byte[] lp = { (byte) (frame.length >>> 24), (byte) (frame.length >>> 16), (byte) (frame.length >>> 8), (byte) frame.length };
        out.write(lp); out.write(frame); out.flush();
    }

    public static byte[] readFrame(InputStream in, int cap) throws IOException {
        byte[] lp = new byte[4]; readFully(in, lp);
        int n = ((lp[0] & 0xff) << 24) | ((lp[1] & 0xff) << 16) | ((lp[2] & 0xff) << 8) | (lp[3] & 0xff);
        // A prefix with its top bit set reads as negative and is refused. cap bounds the
        // allocation before any body bytes are read.
        if (n < 0 || n > cap) throw new IOException("frame too large");
        byte[] body = new byte[n]; readFully(in, body);
        return body;
    }

    private static void readFully(InputStream in, byte[] buf) throws IOException {
        int off = 0;
        // read may return fewer bytes than asked, hence the loop; end of stream before the buffer
        // is full throws EOFException.
        while (off < buf.length) { int r = in.read(buf, off, buf.length - off); if (r < 0) throw new java.io.EOFException(); off += r; }
    }
}
