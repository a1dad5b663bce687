package app.safecookie.sync;

import app.safecookie.core.Json;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Mobile side of 1-to-1 sync. Listens on the port for a private-network connection,
 *  arms for LIFETIME_MS, allows MAX_TRIES failed handshakes, then disarms. The user picks
 *  what to send on the PC side. */
public final class SyncServer {

    static final byte[] PROBE = SyncCrypto.utf8("SCPROBE1");
    static final byte[] HERE  = SyncCrypto.utf8("SCHERE01");   // probe reply: server tag + busy flag
    static final byte[] HELLO = SyncCrypto.utf8("SCSYNC1H");   // client hello: tag + commitment
    /**
     * The 8-byte tags start every handshake frame, so a hello must be 8 + 32 = 40 bytes and both
     * the server message and the reveal 8 + 65 + 16 = 89 bytes, as checked in serve.
     */
    static final byte[] SRV   = SyncCrypto.utf8("SCSYNC1M");   // server msg: point + nonce
    static final byte[] REVEAL= SyncCrypto.utf8("SCSYNC1R");   // client reveal: point + nonce

    /** Most items accepted per list in one incoming batch. */
    public static final int MAX_ITEMS = 5000;
    /**
     * Counted only for connections that got past the hello and claimed the session; the third such
     * failure stops the server.
     */
    static final int MAX_TRIES = 3;
    /**
     * Read timeout from the first byte until the code is shown; after that serve switches the
     * socket to SESSION_MS so the user has time to compare codes.
     */
    static final long HANDSHAKE_MS = 30000L;
    static final long SESSION_MS = 600000L;
    /**
     * Measured from armedAt by the timer thread, which checks every 2 seconds, so shutdown can
     * come up to about 2 seconds after the limit.
     */
    static final long LIFETIME_MS = 900000L;

    private final DataStore store;
    private final Listener ui;
    private final int port;
    private final boolean allowLoopback;

    /**
     * Volatile because the acceptor, timer and connection threads read these without holding the
     * lock.
     */
    private volatile ServerSocket ss;
    private volatile boolean stopped = true;
    /**
     * Set by claim, cleared by release and stop; at most one socket holds it, which makes the
     * server one session at a time.
     */
    private Socket active;
    private int failures;
    /**
     * Reset by start, summed over every apply message of the session and reported once in onDone.
     */
    private int added, updated, unchanged;
    private int sentA, sentT;
    private long armedAt;

    public interface Listener {
        void onState(String s);         // "listening" | "handshake" | "verify" | "connected"
        void onSas(String code);
        void onInfo(String msg);
        void onDone(String summary);
        void onError(String msg);
    }

    public SyncServer(DataStore store, Listener ui) { this(store, ui, SyncNet.PORT, false); }
    public SyncServer(DataStore store, Listener ui, int port, boolean allowLoopback) {
        this.store = store; this.ui = ui; this.port = port; this.allowLoopback = allowLoopback;
    }

    /**
     * Does nothing while a server socket exists, so repeated calls don't open a second listener;
     * the backlog is 4.
     */
    public synchronized void start() throws IOException {
        if (ss != null) return;
        ss = new ServerSocket(port, 4);
        // stopped must be false before the threads start, since both loops exit as soon as they
        // see it true.
        stopped = false; failures = 0; armedAt = System.currentTimeMillis();
        sentA = sentT = unchanged = updated = added = 0;
        Thread acceptor = new Thread(this::acceptLoop, "SyncServer");
        acceptor.setDaemon(true);
        acceptor.start();
        ui.onState("listening");
        Thread timer = new Thread(() -> {
            while (!stopped) {
                try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
                if (System.currentTimeMillis() - armedAt > LIFETIME_MS) {
                    ui.onError("Timed out — Trust this network was switched off.");
                    stop(); return;
                }
            }
        }, "SyncServerTimer");
        timer.setDaemon(true);
        timer.start();
    }

    public boolean running() { return ss != null && !stopped; }
    public int port() { return port; }

    /**
     * Setting stopped first makes serve's catch block skip error reporting; closing ss makes
     * accept throw so acceptLoop ends, and closing active unblocks the connection thread's read.
     */
    public synchronized void stop() {
        stopped = true;
        try { if (ss != null) ss.close(); } catch (IOException ignored) {}
        ss = null;
        try { if (active != null) active.close(); } catch (IOException ignored) {}
        active = null;
    }

    // ---------- accept loop ----------

    private void acceptLoop() {
        while (!stopped) {
            Socket s;
            // After stop closes the server socket, accept throws and the loop ends.
            try { s = ss.accept(); } catch (IOException e) { return; }
            // Peers outside the private network (or loopback when not allowed) are closed without
            // a reply.
            if (!SyncNet.isPrivate(s.getInetAddress(), allowLoopback)) {
                try { s.close(); } catch (IOException ignored) {}
                continue;
            }
            // Each connection gets its own thread, so a probe can be answered while a session is
            // running.
            Thread h = new Thread(() -> serve(s), "SyncConn");
            h.setDaemon(true);
            h.start();
        }
    }

    private synchronized boolean claim(Socket s) {
        // A leftover socket that is already closed does not block a new claim.
        if (active != null && !active.isClosed()) return false;
        active = s; return true;
    }

    private synchronized void release(Socket s) {
        // Only clears active if it still points at this socket, so a newer claim is not wiped by
        // an old connection finishing.
        if (active == s) active = null;
        try { s.close(); } catch (IOException ignored) {}
    }

    /** Serve one connection: probe reply, or the full pairing + inventory-driven transfer. */
    private void serve(Socket s) {
        boolean claimed = false;
        SyncCrypto.Session session = null;
        try {
            s.setSoTimeout((int) HANDSHAKE_MS);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();

            byte[] first = SyncCrypto.readFrame(in, 256);
            if (Arrays.equals(first, PROBE)) {
                // Answer the reachability probe: server tag + whether a session is active.
                // No handshake state touched, no crypto.
                byte[] here = Arrays.copyOf(HERE, HERE.length + 1);
                // The extra byte is 1 when some socket holds the session, 0 otherwise; it is read
                // without the lock.
                here[HERE.length] = (byte) (active != null ? 1 : 0);
                SyncCrypto.writeFrame(out, here);
                return;
            }
            // Anything that is not an exact 40-byte hello is dropped silently and, being
            // unclaimed, never counts as a failure.
            if (first.length != HELLO.length + 32 || !startsWith(first, HELLO)) return;

            claimed = claim(s);
            // The busy client gets a plain reply; claimed stays false, so finally only closes this
            // socket and leaves active alone.
            if (!claimed) { SyncCrypto.writeFrame(out, SyncCrypto.utf8("SCBUSY00")); return; }
            ui.onState("handshake");

            // The last 32 bytes of the hello are the client's commitment, compared later against
            // sha256 of its revealed point and nonce.
            byte[] cClaim = Arrays.copyOfRange(first, HELLO.length, first.length);
            KeyPair kp = SyncCrypto.newKeyPair();
            byte[] sNonce = SyncCrypto.random(16);
            byte[] sPoint = SyncCrypto.rawPoint(kp.getPublic());
            byte[] srv = new byte[SRV.length + 65 + 16];
            System.arraycopy(SRV, 0, srv, 0, SRV.length);
            System.arraycopy(sPoint, 0, srv, SRV.length, 65);
            System.arraycopy(sNonce, 0, srv, SRV.length + 65, 16);
            SyncCrypto.writeFrame(out, srv);

            byte[] reveal = SyncCrypto.readFrame(in, 256);
            if (reveal.length != REVEAL.length + 65 + 16 || !startsWith(reveal, REVEAL))
                throw new GeneralSecurityException("bad handshake");
            byte[] cPoint = Arrays.copyOfRange(reveal, REVEAL.length, REVEAL.length + 65);
            byte[] cNonce = Arrays.copyOfRange(reveal, REVEAL.length + 65, reveal.length);

            // The client showed this commitment before seeing our point — verify before deriving.
            if (!SyncCrypto.constEq(SyncCrypto.sha256(cPoint, cNonce), cClaim))
                throw new GeneralSecurityException("commitment mismatch");

            // The raw shared secret is zeroed once the keys are derived from it and both points
            // and nonces.
            byte[] shared = SyncCrypto.ecdh(kp.getPrivate(), SyncCrypto.parsePoint(cPoint));
            SyncCrypto.Keys ks = SyncCrypto.derive(shared, cPoint, sPoint, cNonce, sNonce);
            Arrays.fill(shared, (byte) 0);
            session = new SyncCrypto.Session(ks.m2c, ks.c2m, false);
            byte[] idxKey = ks.idx;

            ui.onState("verify");
            ui.onSas(ks.sas);
            // Timeout widens to SESSION_MS only after the code is on screen.
            s.setSoTimeout((int) SESSION_MS);

            // Wait for the client to confirm the code BEFORE exchanging any data.
            if (!"verified".equals(String.valueOf(recv(in, session).get("t"))))
                throw new GeneralSecurityException("not verified");
            // The ready reply gives only counts, not items.
            send(out, session, Json.obj("t", "ready", "dev", "mobile",
                    "accounts", store.accounts().size(), "totp", store.totp().size()));
            ui.onState("connected");
            ui.onInfo("Connected — choose what to send on the PC.");

            // Each loop pass handles one sealed request and answers it before reading the next.
            while (!stopped) {
                Map<String, Object> msg = recv(in, session);
                String t = String.valueOf(msg.get("t"));
                if (t.equals("get")) {
                    List<Map<String, Object>> ac = store.accounts();
                    List<Map<String, Object>> tp = store.totp();
                    // Sums across repeated get requests, so two gets count every item twice in the
                    // final summary.
                    sentA += ac.size(); sentT += tp.size();
                    send(out, session, Json.obj("t", "data", "accounts", ac, "totp", tp));
                    ui.onInfo("Sent " + ac.size() + " accounts and " + tp.size() + " 2FA codes to the PC.");
                } else if (t.equals("index")) {
                    // Tag-only inventory: no plaintext leaves.
                    send(out, session, index(idxKey));
                } else if (t.equals("apply")) {
                    List<Object> ai = Json.asList(msg.get("accounts"));
                    List<Object> ti = Json.asList(msg.get("totp"));
                    // Reject (not truncate) an oversized batch.
                    if (ai.size() > MAX_ITEMS || ti.size() > MAX_ITEMS)
                        throw new GeneralSecurityException("too many items");
                    List<Map<String, Object>> ac = clean(ai, false);
                    List<Map<String, Object>> tp = clean(ti, true);
                    // Each result is read as added, updated and unchanged counts at indexes 0, 1
                    // and 2, summed across both lists.
                    int[] ca = store.applyAccounts(ac);
                    int[] ct = store.applyTotp(tp);
                    added += ca[0] + ct[0]; updated += ca[1] + ct[1]; unchanged += ca[2] + ct[2];
                    send(out, session, Json.obj("t", "applied", "added", ca[0] + ct[0],
                            "updated", ca[1] + ct[1], "unchanged", ca[2] + ct[2]));
                    ui.onInfo("Received from the PC: " + (ca[0] + ct[0]) + " new, " + (ct[1] + ca[1]) + " updated.");
                } else if (t.equals("done")) {
                    send(out, session, Json.obj("t", "bye"));
                    ui.onDone("Done — " + added + " added, " + updated + " updated here; "
                            + sentA + " accounts and " + sentT + " 2FA codes sent.");
                    // Stopping here sets stopped first, so no error is reported; finally still
                    // releases the socket.
                    stop(); return;
                } else {
                    throw new GeneralSecurityException("unknown message");
                }
            }
        } catch (Exception e) {
            // Failures of unclaimed connections, and anything after stop, are ignored. With
            // MAX_TRIES 3, the third reported failure stops the server; earlier ones return the UI
            // to listening.
            if (!stopped && claimed) {
                ui.onError(e instanceof EOFException || e instanceof SocketException
                        ? "The PC disconnected (the code may not have matched)."
                        : e instanceof SocketTimeoutException ? "Timed out waiting for the PC."
                        : "Connection refused: " + e.getMessage());
                if (++failures >= MAX_TRIES) { ui.onError("Too many failed attempts — Trust this network was switched off."); stop(); }
                else ui.onState("listening");
            }
        } finally {
            // Session keys are wiped on every exit path, including errors.
            if (session != null) session.wipe();
            if (claimed) release(s); else try { s.close(); } catch (IOException ignored) {}
        }
    }

    /** Tagged inventory of what's already here — never plaintext. */
    private Map<String, Object> index(byte[] idx) {
        // Builds the reply to an index request from the current store contents each time it is
        // called.
        List<Object> acc = new ArrayList<>(), tp = new ArrayList<>();
        for (Map<String, Object> a : store.accounts())
            acc.add(Json.obj("k", SyncKeys.accountKey(str(a.get("site")), str(a.get("name")), str(a.get("email"))),
                    "h", SyncKeys.pwTag(idx, str(a.get("password")))));
        for (Map<String, Object> tt : store.totp())
            tp.add(Json.obj("k", SyncKeys.totpTag(idx, str(tt.get("secret")))));
        return Json.obj("t", "index", "accounts", acc, "totp", tp);
    }

    /** Sanitize and coerce incoming items: caps field lengths and drops empty entries. */
    static List<Map<String, Object>> clean(List<Object> in, boolean totp) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : in) {
            Map<String, Object> m = Json.asMap(o);
            Map<String, Object> c = new LinkedHashMap<>();
            if (totp) {
                c.put("name", cap(str(m.get("name")), 256));
                c.put("issuer", cap(str(m.get("issuer")), 256));
                // The secret is normalized before capping and before the empty check, so an input
                // that normalizes to "" is skipped.
                c.put("secret", cap(SyncKeys.normSecret(str(m.get("secret"))), 256));
                if (str(c.get("secret")).isEmpty()) continue;
            } else {
                c.put("name", cap(str(m.get("name")), 256));
                c.put("site", cap(str(m.get("site")), 512));
                c.put("email", cap(str(m.get("email")), 512));
                c.put("password", cap(str(m.get("password")), 2048));
                if (str(c.get("email")).isEmpty() && str(c.get("password")).isEmpty()) continue;
            }
            out.add(c);
        }
        return out;
    }

    /**
     * Truncates by UTF-16 char count, so a longer string keeps exactly its first max chars.
     */
    private static String cap(String s, int max) { return s.length() > max ? s.substring(0, max) : s; }
    /**
     * Null maps to "" so the length caps and empty checks in clean never see null.
     */
    static String str(Object o) { return o == null ? "" : String.valueOf(o); }

    private static boolean startsWith(byte[] b, byte[] p) {
        // A shorter array cannot start with p; otherwise only the first p.length bytes are
        // compared.
        if (b.length < p.length) return false;
        for (int i = 0; i < p.length; i++) if (b[i] != p[i]) return false;
        return true;
    }

    private static Map<String, Object> recv(InputStream in, SyncCrypto.Session s)
            throws IOException, GeneralSecurityException {
        // Reads one frame of up to MAX_FRAME bytes, opens it with the session, then decodes it as
        // UTF-8 and parses it as a JSON object.
        return Json.parseObject(new String(s.open(SyncCrypto.readFrame(in, SyncCrypto.MAX_FRAME)), "UTF-8"));
    }

    private static void send(OutputStream out, SyncCrypto.Session s, Map<String, Object> msg)
            throws IOException, GeneralSecurityException {
        // The message is written as JSON, encoded UTF-8, sealed with the session and sent as one
        // frame.
        SyncCrypto.writeFrame(out, s.seal(SyncCrypto.utf8(Json.write(msg))));
    }
}
