/*
 * Keeps the state for an ECDH-keyed AES-GCM channel. hello runs the handshake, stores a new
 * Session under its hex sid and returns what the client needs. find looks that session up and
 * refreshes it, and open and seal then decrypt requests and encrypt responses with its two
 * direction keys. Sessions live in one insertion-ordered map guarded by its own monitor, while
 * each Session locks its own replay window and outgoing counter. Expiry is checked both when a
 * session is added and on each lookup.
 */
package app.safecookie.bridge;

import app.safecookie.core.Crypto;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyAgreement;

/** SCX1 — the encrypted, authenticated channel between the extension and the
 * app.
 *
 * Per-session key derivation:
 *   ECDH(server ephemeral P-256, client ephemeral) → shared
 *   confirm = HMAC(psk, "SCX1"|cPub|sPub|cNonce|sNonce)
 *   K_{c2s} = HKDF(shared, "SCX1 c2s", confirm)   K_{s2c} analog
 * AES-GCM; AAD = "SCX1"|sid|dir(Q/R)|ctr; nonce = 00000000 || ctr.
 * Anti-replay: 128-bit sliding window. Server→client ctr is independent,
 * monotonic. Sessions: idle 10 min / absolute 12 h, max 16.
 */
public final class SecureChannel {
    static final int MAX_SESSIONS = 16;
    /**
     * Computed in int arithmetic: 600,000 ms idle and 43,200,000 ms absolute, both well within int
     * range.
     */
    static final long IDLE_MS = 10 * 60_000, LIFE_MS = 12 * 3600_000;

    public static final class Session {
        final byte[] sid, kc2s, ks2c;
        final long created = System.currentTimeMillis();
        volatile long last = created;
        /**
         * maxCtr starts at -1 so that the first counter, including 0, takes the "newer" branch of
         * accept.
         */
        private long maxCtr = -1, bitmap0, bitmap1; // bit i ⇔ ctr (maxCtr-i)
        private long sctr = 0;   // server→client counter, independent + monotonic
        Session(byte[] sid, byte[] c, byte[] s) { this.sid = sid; kc2s = c; ks2c = s; }

        /**
         * Takes a counter after its frame has authenticated and rejects negatives, repeats and
         * anything 128 or more below the highest seen. For example, with maxCtr 5 and bit 0 set,
         * ctr 7 shifts the window by 2, so 5 moves to bit 2. A later 6 (d=1) finds bit 1 clear,
         * sets it and is accepted, and a second 6 is refused.
         */
        synchronized boolean accept(long ctr) {
            if (ctr < 0) return false;
            if (ctr > maxCtr) {
                long d = ctr - maxCtr;
                // Jumps of 128 or more clear the window because every remembered counter falls out
                // of range.
                if (maxCtr < 0) { bitmap0 = 0; bitmap1 = 0; }
                else if (d >= 128) { bitmap0 = 0; bitmap1 = 0; }
                else if (d >= 64) { bitmap1 = bitmap0 << (d - 64); bitmap0 = 0; }
                else { bitmap1 = (bitmap1 << d) | (bitmap0 >>> (64 - d)); bitmap0 <<= d; }
                maxCtr = ctr; bitmap0 |= 1;
                return true;
            }
            long d = maxCtr - ctr;
            if (d >= 128) return false;
            long bit = d < 64 ? (1L << d) : (1L << (d - 64));
            boolean set = d < 64 ? (bitmap0 & bit) != 0 : (bitmap1 & bit) != 0;
            if (set) return false;
            if (d < 64) bitmap0 |= bit; else bitmap1 |= bit;
            return true;
        }

        /**
         * Synchronized so that concurrent seals never hand out the same counter, which would reuse
         * a GCM nonce under ks2c.
         */
        synchronized long nextServerCtr() { return sctr++; }
    }

    private final Map<String, Session> sessions = new LinkedHashMap<>();
    /**
     * The P-256 curve parameters that parsePoint uses to rebuild client public keys.
     */
    private static final java.security.spec.ECParameterSpec P256;
    static {
        try {
            var ap = java.security.AlgorithmParameters.getInstance("EC");
            ap.init(new java.security.spec.ECGenParameterSpec("secp256r1"));
            P256 = ap.getParameterSpec(java.security.spec.ECParameterSpec.class);
        } catch (Exception e) { throw new ExceptionInInitializerError(e); }
    }

    /**
     * Encodes the key as an uncompressed point: 0x04, then X, then Y, each as 32 bytes, 65 bytes
     * in total.
     */
    static byte[] rawPoint(ECPublicKey pub) {
        byte[] x = unsigned32(pub.getW().getAffineX()), y = unsigned32(pub.getW().getAffineY());
        byte[] out = new byte[65]; out[0] = 4;
        System.arraycopy(x, 0, out, 1, 32); System.arraycopy(y, 0, out, 33, 32);
        return out;
    }

    /**
     * Fixes a coordinate at 32 bytes. A 33-byte toByteArray loses its leading sign byte, and short
     * values are left-padded. For example, 255 gives {0x00,0xFF}, which lands in out[30..31].
     */
    private static byte[] unsigned32(BigInteger v) {
        byte[] a = v.toByteArray(); byte[] out = new byte[32];
        int n = Math.min(32, a.length);
        System.arraycopy(a, a.length - n, out, 32 - n, n);
        return out;
    }

    static PublicKey parsePoint(byte[] raw) throws GeneralSecurityException {
        if (raw.length != 65 || raw[0] != 4) throw new InvalidKeyException("bad public key");
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(raw, 1, 33));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(raw, 33, 65));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(x, y), P256));
    }

    /** Handshake: client(cPub, cNonce) → Object[]{sid, sPub, sNonce}. Keys are
     * derived only here, bound to both public keys and both nonces. */
    public Object[] hello(byte[] psk, byte[] cPublicRaw, byte[] cNonce) throws GeneralSecurityException {
        // Enforces the 16-byte client nonce that is hashed into confirm.
        if (cNonce.length != 16) throw new InvalidKeyException("bad nonce");
        PublicKey clientPub = parsePoint(cPublicRaw);
        var kpg = KeyPairGenerator.getInstance("EC"); kpg.initialize(new ECGenParameterSpec("secp256r1"));
        java.security.KeyPair eph = kpg.generateKeyPair();
        var ka = KeyAgreement.getInstance("ECDH"); ka.init(eph.getPrivate()); ka.doPhase(clientPub, true);
        byte[] shared = ka.generateSecret();

        byte[] sPublicRaw = rawPoint((ECPublicKey) eph.getPublic()), sNonce = Crypto.random(16);
        // The PSK never enters the wire; confirm serves as the HKDF salt.
        byte[] confirm = Crypto.hmacSha256(psk,
                Crypto.utf8("SCX1"), cPublicRaw, sPublicRaw, cNonce, sNonce);
        var s = new Session(Crypto.random(16),
                Crypto.hkdf(shared, Crypto.utf8("SCX1 c2s"), confirm),
                Crypto.hkdf(shared, Crypto.utf8("SCX1 s2c"), confirm));
        // Wipes the raw ECDH secret once both direction keys exist.
        Arrays.fill(shared, (byte) 0);
        synchronized (sessions) {
            long now = System.currentTimeMillis();
            // Drops expired sessions first, then evicts the oldest by insertion order until there
            // is room, so the map never holds more than MAX_SESSIONS after the put.
            sessions.values().removeIf(x -> now - x.last > IDLE_MS || now - x.created > LIFE_MS);
            while (sessions.size() >= MAX_SESSIONS) sessions.remove(sessions.keySet().iterator().next());
            sessions.put(Crypto.hex(s.sid), s);
        }
        return new Object[] { Crypto.hex(s.sid), sPublicRaw, sNonce };
    }

    private static byte[] aad(byte[] sid, char dir, long ctr) {
        // 29 bytes: the 4-byte tag, the 16-byte sid, the direction byte and the 8-byte counter.
        // The direction byte keeps request and response AAD distinct.
        ByteBuffer b = ByteBuffer.allocate(4 + 16 + 1 + 8);
        b.put(Crypto.utf8("SCX1")).put(sid).put((byte) dir).putLong(ctr);
        return b.array();
    }

    /**
     * 12-byte GCM nonce: four zero bytes followed by the big-endian counter. For example, ctr 1
     * gives eleven zero bytes and then 0x01.
     */
    private static byte[] nonce(long ctr) { return ByteBuffer.allocate(12).putInt(0).putLong(ctr).array(); }

    public Session find(String sidHex) {
        synchronized (sessions) {
            Session s = sessions.get(sidHex);
            if (s == null) return null;
            long now = System.currentTimeMillis();
            // Expired sessions are removed lazily here. A live hit refreshes last, which restarts
            // the idle clock.
            if (now - s.last > IDLE_MS || now - s.created > LIFE_MS) { sessions.remove(sidHex); return null; }
            s.last = now;
            return s;
        }
    }

    public void closeAll() {
        synchronized (sessions) {
            // Zeroes both direction keys before dropping the sessions.
            for (Session s : sessions.values()) { Arrays.fill(s.kc2s, (byte) 0); Arrays.fill(s.ks2c, (byte) 0); }
            sessions.clear();
        }
    }

    public int count() { synchronized (sessions) { return sessions.size(); } }

    /** Verify a client→server frame; null on a bad tag/replay. Otherwise
     * Object[]{ctr, plaintext}. */
    public Object[] open(Session s, byte[] frame) {
        // Requires at least 25 bytes: the 8-byte counter, the 16-byte tag and at least one byte of
        // ciphertext.
        if (frame.length < 8 + 16 + 1) return null; // ctr + tag + at least one byte of body
        long ctr = ByteBuffer.wrap(frame, 0, 8).getLong();
        try {
            byte[] pt = Crypto.gcmDecrypt(s.kc2s, nonce(ctr), Arrays.copyOfRange(frame, 8, frame.length), aad(s.sid, 'Q', ctr));
            // The replay check runs only after the tag verifies, so a forged frame cannot advance
            // or mark the window.
            if (!s.accept(ctr)) return null;
            return new Object[] { ctr, pt };
        } catch (Crypto.BadTag e) { return null; }
    }

    /** Server → frame: ctr(8) | GCM(plaintext). ctr is taken from the separate
     * server→client counter and used for the nonce and the frame prefix; the
     * aad carries the client-supplied request id. */
    public byte[] seal(Session s, long reqId, byte[] plainJson) {
        // The counter comes from the session's own outgoing sequence rather than reqId, so
        // responses never share a nonce. reqId goes only into the AAD with direction 'R'.
        long ctr = s.nextServerCtr();
        byte[] ct = Crypto.gcmEncrypt(s.ks2c, nonce(ctr), plainJson, aad(s.sid, 'R', reqId));
        return ByteBuffer.allocate(8 + ct.length).putLong(ctr).put(ct).array();
    }
}
