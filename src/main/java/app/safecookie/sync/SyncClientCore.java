package app.safecookie.sync;

import app.safecookie.core.Json;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Map;

/**
 * Sync client over a socket to a private-network address.
 *
 * Lifecycle: connect(host,port) → handshake() → (user compares SAS) → confirm() →
 * repeated request(); then close(). After handshake() the index key is available via
 * {@link #indexKey()}.
 */
public final class SyncClientCore implements Closeable {
    private final Socket sock;
    private final InputStream in;
    private final OutputStream out;
    private SyncCrypto.Session session;
    private SyncCrypto.Keys keys;
    private boolean confirmed;

    private SyncClientCore(Socket s) throws IOException {
        this.sock = s; this.in = s.getInputStream(); this.out = s.getOutputStream();
    }

    /** Reachability probe. True only when the peer answers the probe frame with the
     *  expected 9-byte acknowledgement. */
    public static boolean probe(String host, int port, int timeoutMs, boolean allowLoopback) {
        try {
            java.net.InetAddress a = InetAddress.getByName(host);
            // The check runs on the resolved address, so a name resolving outside the private
            // ranges is refused; any failure here yields false rather than an exception.
            if (!SyncNet.isPrivate(a, allowLoopback)) return false;
            try (Socket s = new Socket()) {
                s.connect(new java.net.InetSocketAddress(a, port), timeoutMs);
                s.setSoTimeout(timeoutMs);
                SyncCrypto.writeFrame(s.getOutputStream(), SyncServer.PROBE);
                // The 64-byte cap keeps a stray reply from forcing a large allocation; only an
                // exact 9-byte "SCHERE01" plus zero counts.
                byte[] ack = SyncCrypto.readFrame(s.getInputStream(), 64);
                return ack.length == 9
                        && new String(ack, 0, 8, "US-ASCII").equals("SCHERE01")
                        && ack[8] == 0;
            }
        } catch (Exception e) { return false; }
    }

    public static SyncClientCore connect(String host, int port, int timeoutMs, boolean allowLoopback)
            throws IOException {
        InetAddress a = InetAddress.getByName(host);
        if (!SyncNet.isPrivate(a, allowLoopback))
            throw new IOException("Refused: " + host + " is not on a private network.");
        Socket s = new Socket();
        s.connect(new java.net.InetSocketAddress(a, port), timeoutMs);
        // The connect timeout is the caller's; reads then get a fixed 30 s until confirm()
        // stretches it.
        s.setSoTimeout(30_000);
        return new SyncClientCore(s);
    }

    /** Run the three-leg handshake and return the SAS to ask the user to compare. Leg 1 sends a
     *  commitment to our public key and nonce, leg 2 receives the server's key and confirm bytes,
     *  leg 3 reveals our public key and nonce. */
    public String handshake() throws IOException, GeneralSecurityException {
        KeyPair kp = SyncCrypto.newKeyPair();
        byte[] nonce = SyncCrypto.random(16);               // revealed only in leg 3
        byte[] cPub = SyncCrypto.rawPoint(kp.getPublic());
        byte[] commit = SyncCrypto.sha256(cPub, nonce);     // commitment to public key and nonce
        byte[] hello = new byte[SyncServer.HELLO.length + 32];
        System.arraycopy(SyncServer.HELLO, 0, hello, 0, SyncServer.HELLO.length);
        System.arraycopy(commit, 0, hello, SyncServer.HELLO.length, 32);
        SyncCrypto.writeFrame(out, hello);

        // The expected reply is the SRV tag, a 65-byte point and 16 confirm bytes; any other
        // length is a refusal, with a leading "SCBUSY" meaning busy.
        byte[] srv = SyncCrypto.readFrame(in, 256);
        if (srv.length != SyncServer.SRV.length + 65 + 16) {
            String head = new String(srv, "US-ASCII");
            throw new IOException(head.startsWith("SCBUSY") ? "The phone is busy with another connection."
                                                            : "That isn't a SafeCookie phone.");
        }
        byte[] sPub = Arrays.copyOfRange(srv, SyncServer.SRV.length, SyncServer.SRV.length + 65);
        byte[] confirm = Arrays.copyOfRange(srv, SyncServer.SRV.length + 65, srv.length);

        // Leg 3: reveal our public key and nonce so the server can check the commitment.
        byte[] reveal = new byte[SyncServer.REVEAL.length + 65 + 16];
        System.arraycopy(SyncServer.REVEAL, 0, reveal, 0, SyncServer.REVEAL.length);
        System.arraycopy(cPub, 0, reveal, SyncServer.REVEAL.length, 65);
        System.arraycopy(nonce, 0, reveal, SyncServer.REVEAL.length + 65, 16);
        SyncCrypto.writeFrame(out, reveal);

        // parsePoint refuses anything but a 65-byte uncompressed point before ECDH runs.
        byte[] shared = SyncCrypto.ecdh(kp.getPrivate(), SyncCrypto.parsePoint(sPub));
        // Both public keys, our nonce and the server's confirm bytes feed the transcript hash, so
        // a change to any of them gives different keys and a different SAS.
        keys = SyncCrypto.derive(shared, cPub, sPub, nonce, confirm);
        // The raw secret is not needed once the keys exist.
        java.util.Arrays.fill(shared, (byte) 0);
        // We send under c2m and receive under m2c; the peer session must hold the same keys
        // swapped, with the opposite direction byte.
        session = new SyncCrypto.Session(keys.c2m, keys.m2c, true);
        return keys.sas;
    }

    /** Tell the phone the user confirmed. The read timeout is stretched to ten minutes first. */
    public Map<String, Object> confirm() throws IOException, GeneralSecurityException {
        if (session == null) throw new IllegalStateException("no handshake");
        // Raised before sending, so waiting for the reply is not cut off at 30 s.
        sock.setSoTimeout(600_000);
        confirmed = true;
        Map<String, Object> r = request(Json.obj("t", "verified"));
        if (!"ready".equals(String.valueOf(r.get("t"))))
            throw new IOException("The phone didn't accept the code.");
        return r;
    }

    /** One encrypted request → the phone's JSON reply. */
    public synchronized Map<String, Object> request(Map<String, Object> msg)
            throws IOException, GeneralSecurityException {
        if (session == null) throw new IllegalStateException("no handshake");
        SyncCrypto.writeFrame(out, session.seal(SyncCrypto.utf8(Json.write(msg))));
        // A frame that fails open() throws without advancing the receive counter.
        return Json.parseObject(new String(session.open(SyncCrypto.readFrame(in, SyncCrypto.MAX_FRAME)), "UTF-8"));
    }

    /** The handshake-derived identifier key. Only valid after handshake(); null before. */
    public byte[] indexKey() { return keys == null ? null : keys.idx; }

    /** True once confirm() has been called. */
    public boolean isConfirmed() { return confirmed; }

    @Override public void close() {
        // Keys are wiped even when closing the socket fails.
        try { sock.close(); } catch (IOException ignored) {}
        if (session != null) session.wipe();
    }
}
