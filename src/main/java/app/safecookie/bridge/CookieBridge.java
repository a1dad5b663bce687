/*
 * Runs a loopback HTTP server through which a browser extension reads stored cookies, saved logins
 * and tracking-protection data, and through which the desktop side queues commands for the
 * extension and waits for the answers. Every request first passes the Origin/Host check in handle.
 * Plaintext requests are then HMAC-verified with the pair key and, unless cfg turns the encrypted
 * channel off, refused with 426, except /ping, /show and the /x/hello handshake. Sealed requests
 * on /x are opened by their SecureChannel session, split into method, path and query, and run
 * through the same dispatch, whose Reply is sealed back. Desktop commands flow through pending and
 * inflight: send queues a command and blocks on a latch, GET /command hands it out, and POST
 * /result stores the answer and releases the latch.
 */
package app.safecookie.bridge;

import app.safecookie.core.ActivityLog;
import app.safecookie.core.Crypto;
import app.safecookie.core.IdleLock;
import app.safecookie.core.Json;
import app.safecookie.core.Repo;
import app.safecookie.core.TpEvents;
import app.safecookie.core.Tracking;
import app.safecookie.core.Vault;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Local HTTP bridge to the browser extension.
 * Bound to 127.0.0.1, CORS allows only chrome-/moz-extension origins.
 * Requests are HMAC-signed with the pair key (see verify()) and responses
 * carry an HMAC signature bound to the request nonce.
 */
public final class CookieBridge implements Tracking.Bridge {
    /**
     * Default listening port, used by the no-argument constructor.
     */
    public static final int PORT = 9742;
    /** max |now − X-SC-Ts| accepted (seconds) */
    static final int TS_SKEW = 60;

    /**
     * Commands not yet fetched by the extension, keyed by command id. Insertion order makes GET
     * /command hand out the oldest first. Its monitor also guards inflight and the latch/result
     * handoff.
     */
    private final Map<String, Map<String, Object>> pending = new LinkedHashMap<>();
    /**
     * Commands handed out but not yet answered. POST /result only completes an id found here, so
     * an answer for an unknown or already-answered id does nothing.
     */
    private final Map<String, Map<String, Object>> inflight = new HashMap<>();
    /**
     * Extension answers keyed by command id. A null answer is stored as the NULL sentinel because
     * ConcurrentHashMap rejects null values.
     */
    private final Map<String, Object> results = new ConcurrentHashMap<>();
    /**
     * One latch per command started by send. A /result is recorded only while its id still has a
     * latch here.
     */
    private final Map<String, CountDownLatch> events = new ConcurrentHashMap<>();
    /**
     * Guarded by synchronizing on the map itself. Each value is the epoch second after which the
     * entry may be pruned.
     */
    private final Map<String, Double> nonces = new HashMap<>();   // nonce -> expiry (anti-replay)
    /**
     * Epoch seconds of the last authenticated GET, plaintext or tunnelled; connected() reads it.
     */
    private volatile double lastSeen = 0;
    /**
     * Epoch seconds of the last request that passed verify.
     */
    private volatile double lastAuth = 0;
    public ActivityLog logger;
    public Map<String, Object> cfg;
    public final TpEvents tpEvents = new TpEvents();
    /** rule status last pushed by the extension */
    public volatile Map<String, Object> tpStatus = new HashMap<>();
    /** invoked on POST /show to bring the desktop window to the front */
    public volatile Runnable onShow;
    /**
     * Replaced as a whole array, so a reader of the volatile field never sees a version from one
     * build with bytes from another.
     */
    private volatile Object[] tpBlob;          // {db_version, json bytes}
    private HttpServer server;
    public final int port;

    public CookieBridge() { this(PORT); }
    public CookieBridge(int port) {
        // Must be set before start(), which binds to it; originOk compares the Host header against
        // it.
        this.port = port;
        // Repo's services-changed hook now points at this instance, which queues a tp_sync command
        // for the extension.
        Repo.servicesChanged = this::tpChanged;
        Vault.onLock(channel::closeAll);   // vault lock ⇒ drop all secure sessions
        // start() swallows bind failures, so callers must check running() to know whether the
        // server is up.
        start();
    }

    public boolean running() { return server != null; }
    /**
     * stop(0) does not wait for open exchanges. Nulling server makes running() report false and
     * makes a second stop a no-op.
     */
    public void stop() { if (server != null) { server.stop(0); server = null; } }

    /**
     * Epoch time in seconds with a millisecond fraction, the unit used by lastSeen, lastAuth and
     * nonce expiries.
     */
    private static double now() { return System.currentTimeMillis() / 1000.0; }

    /** @return whether the extension polled within the last 3 seconds */
    public boolean connected() { return now() - lastSeen < 3; }

    /** Authenticate a request from its X-SC-Ts / X-SC-Nonce / X-SC-Sig headers:
     *  HMAC(pairkey, method, path?query, ts, nonce, sha256hex(body)), with a
     *  timestamp window and a nonce replay check. */
    private boolean verify(HttpExchange ex, byte[] body, String[] nonceOut) {
        Headers h = ex.getRequestHeaders();
        long ts;
        // The header carries milliseconds (divided by 1000 below). A missing header parses "" and
        // fails with NumberFormatException.
        try { ts = Long.parseLong(Optional.ofNullable(h.getFirst("X-SC-Ts")).orElse("")); }
        catch (NumberFormatException e) { return false; }
        String nonce = Optional.ofNullable(h.getFirst("X-SC-Nonce")).orElse("");
        String sig = Optional.ofNullable(h.getFirst("X-SC-Sig")).orElse("").toLowerCase();
        // Nonce must be 16–64 ASCII letters or digits, and sig exactly 64 characters, the hex
        // length of an HMAC-SHA256. These cheap checks reject bad input before any hashing.
        if (nonce.length() < 16 || nonce.length() > 64
                || !nonce.chars().allMatch(c -> c < 128 && Character.isLetterOrDigit(c))
                || sig.length() != 64) return false;
        double n = now();
        // Example: with now at 1000.0 s, ts 1,061,000 ms is 61 s away and rejected, while ts
        // 1,060,000 ms is exactly 60 s away and accepted.
        if (Math.abs(n - ts / 1000.0) > TS_SKEW) return false;
        // Uses the raw, undecoded path and query, so the signed string matches the request target
        // byte for byte.
        String path = ex.getRequestURI().getRawPath()
                + (ex.getRequestURI().getRawQuery() != null ? "?" + ex.getRequestURI().getRawQuery() : "");
        // For a GET the body is empty, so the last field is the SHA-256 of zero bytes.
        byte[] msg = Crypto.utf8(ex.getRequestMethod() + "\n" + path + "\n" + ts + "\n" + nonce + "\n" + Crypto.sha256Hex(body));
        String expect = Crypto.hex(Crypto.hmacSha256(Repo.pairKey(), msg));
        // The signature is checked before the nonce is recorded, so requests without a valid
        // signature never add entries to the nonce map.
        if (!Crypto.constEq(expect, sig)) return false;
        synchronized (nonces) {                 // anti-replay
            if (nonces.containsKey(nonce)) return false;
            // Keep for 120 s. A ts up to 60 s ahead stays acceptable until at most now+120 s, so a
            // nonce is remembered for as long as its timestamp could still pass.
            nonces.put(nonce, n + 2 * TS_SKEW);
            // Expired nonces are pruned only once the map exceeds 4096 entries. If every entry is
            // still live, nothing is removed and the map stays above that size.
            if (nonces.size() > 4096) nonces.values().removeIf(e -> e < n);
        }
        // handle passes this nonce to sendBytes, which signs the response with it.
        nonceOut[0] = nonce;
        lastAuth = n;
        return true;
    }

    /** Response signature: hex(HMAC(pairkey, nonce + "\n" + status + "\n" + sha256hex(body))). */
    static String respSig(String nonce, int status, byte[] body) {
        // Ties the response body and status to the request's nonce, so a signed response cannot be
        // reused for another request or shown with a different status.
        return Crypto.hex(Crypto.hmacSha256(Repo.pairKey(),
                Crypto.utf8(nonce + "\n" + status + "\n" + Crypto.sha256Hex(body))));
    }

    /** Resets pairing, forgets seen nonces and closes all secure sessions. */
    public void pairReset() {
        // Clears remembered nonces and closes secure sessions after resetting pairing, since both
        // were established under the previous pair key.
        Repo.pairReset();
        synchronized (nonces) { nonces.clear(); }
        channel.closeAll();
    }

    private boolean originOk(HttpExchange ex) {
        String o = ex.getRequestHeaders().getFirst("Origin");
        // A missing or empty Origin passes. Any other Origin must use a browser-extension scheme.
        if (o != null && !o.isEmpty()
                && !o.startsWith("chrome-extension://") && !o.startsWith("moz-extension://")) return false;
        String host = Optional.ofNullable(ex.getRequestHeaders().getFirst("Host")).orElse("").toLowerCase();
        return host.equals("127.0.0.1:" + port) || host.equals("localhost:" + port);
    }

    private void cors(HttpExchange ex) {
        Headers h = ex.getResponseHeaders();
        String o = Optional.ofNullable(ex.getRequestHeaders().getFirst("Origin")).orElse("");
        // Allow-Origin is echoed only for extension origins. Any other origin gets no such header,
        // so a browser will not let that page read the response.
        if (o.startsWith("chrome-extension://") || o.startsWith("moz-extension://"))
            h.set("Access-Control-Allow-Origin", o);
        h.set("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        h.set("Access-Control-Allow-Headers", "Content-Type, X-SC-Ts, X-SC-Nonce, X-SC-Sig");
        // Lets extension scripts read the response signature header.
        h.set("Access-Control-Expose-Headers", "X-SC-Sig-R");
    }

    private void sendBytes(HttpExchange ex, int code, byte[] data, String nonce) throws IOException {
        cors(ex);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        // Unauthenticated replies pass "" or null here, so they carry no X-SC-Sig-R.
        if (nonce != null && !nonce.isEmpty())
            ex.getResponseHeaders().set("X-SC-Sig-R", respSig(nonce, code, data));
        // -1 tells HttpExchange there is no body; otherwise the exact length is declared before
        // writing.
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) ex.getResponseBody().write(data);
        ex.close();
    }

    private void respond(HttpExchange ex, int code, Object data, String nonce) throws IOException {
        sendBytes(ex, code, Crypto.utf8(Json.write(data)), nonce);
    }

    private void start() {
        try {
            // Bound to the loopback address only, with a backlog of 64 pending connections.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
            // Daemon threads do not keep the JVM alive. The cached pool adds threads as requests
            // arrive.
            server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "sc-bridge"); t.setDaemon(true); return t; }));
            server.createContext("/", ex -> {
                try { handle(ex); }
                catch (Exception e) {
                    // Any exception from handle becomes a 500 carrying its message. If headers
                    // were already sent, this second response fails and is ignored.
                    try { respond(ex, 500, Json.obj("error", String.valueOf(e.getMessage())), null); } catch (Exception ignore) {}
                }
            });
            server.start();
        } catch (IOException e) { server = null; }
    }

    /** first-occurrence-wins parameter map */
    private static Map<String, String> queryOf(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            try {
                String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
                String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
                q.putIfAbsent(k, v);
            } catch (Exception ignore) {}
        }
        return q;
    }

    /** status plus raw body bytes, shared by the plaintext surface and the encrypted tunnel */
    record Reply(int status, byte[] body) {}
    /**
     * Serializes through Json.write to UTF-8 bytes, the body form both the plaintext path and the
     * tunnel send.
     */
    private static Reply json(int status, Object data) { return new Reply(status, Crypto.utf8(Json.write(data))); }

    private static Map<String, String> parseQuery(String q) {
        Map<String, String> m = new HashMap<>();
        // Example: "host=a&host=b&x" gives host→"a" (first occurrence wins) and x→"". A pair with
        // a malformed percent escape makes URLDecoder throw and is skipped.
        if (q != null) for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            try {
                String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
                String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
                m.putIfAbsent(k, v);
            } catch (Exception ignore) {}
        }
        return m;
    }

    /** The whole protocol as a byte-level dispatch, shared by the plaintext
     *  surface and the encrypted tunnel. method is "GET"/"POST"; path has no
     *  query string; query is the raw query string (may be null); body is the
     *  raw request body (JSON for POST). Validation stays per-route. */
    Reply dispatch(String method, String path, String query, byte[] body) {
        try {
            // Counts as user activity for the idle lock. It runs before method and route checks,
            // so even the refused GET /vault resets the timer.
            if (path.equals("/match") || path.startsWith("/login/") || path.equals("/unlock")
                    || path.equals("/vault") || path.equals("/services"))
                IdleLock.touch();
            if (method.equals("GET")) {
                Map<String, String> q = parseQuery(query);
                switch (path) {
                    // Reports paired true because only signed or tunnelled callers reach dispatch;
                    // the unsigned ping is answered in handle.
                    case "/ping": return json(200, Json.obj("status", "ok", "app", "SafeCookie",
                            "paired", true, "pin_set", Repo.pinIsSet(), "enc", true));
                    case "/hello": return json(200, Json.obj("ok", true));
                    case "/command": {
                        Map<String, Object> cmd = null;
                        // Moving the oldest command from pending to inflight under the same lock
                        // that /result and send use keeps a fast answer from arriving while the
                        // command is in neither map.
                        synchronized (pending) {
                            Iterator<Map.Entry<String, Map<String, Object>>> it = pending.entrySet().iterator();
                            if (it.hasNext()) {
                                Map.Entry<String, Map<String, Object>> e = it.next();
                                cmd = e.getValue(); it.remove(); inflight.put(e.getKey(), cmd);
                            }
                        }
                        // An empty JSON object means no command is queued.
                        return json(200, cmd != null ? cmd : new LinkedHashMap<String, Object>());
                    }
                    case "/services": return json(200, Repo.loadServices());
                    case "/match": return json(200, matchHost(q.getOrDefault("host", "")));
                    case "/login/match": return json(200, matchLogin(q.getOrDefault("host", "")));
                    case "/tp/config": return json(200, tpConfig());
                    // Returns the cached byte payload directly, without serializing it again.
                    case "/tp/domains": return new Reply(200, tpDomainsBlob());
                    // direct vault reads are refused; cookies are only handed out via PIN unlock
                    case "/vault": return json(403, Json.obj("error",
                            "direct vault access is disabled — PIN unlock required"));
                    default: return json(404, Json.obj("error", "not found"));
                }
            }
            if (!method.equals("POST")) return json(404, new LinkedHashMap<String, Object>());
            // An empty body becomes an empty map. If parsing fails, the catch blocks below turn
            // the failure into an error reply.
            Map<String, Object> b = body.length == 0 ? new LinkedHashMap<>()
                    : Json.parseObject(new String(body, StandardCharsets.UTF_8));
            switch (path) {
                case "/vault": {
                    String id = Json.str(b.get("id"));
                    List<Object> cookies = Json.asList(b.get("cookies"));
                    // Rejected with 400 before anything is stored. The reported count is the
                    // number of cookies received.
                    if (id.isEmpty() || cookies.isEmpty())
                        return json(400, Json.obj("error", "missing id or cookies"));
                    Repo.saveCookies(id, normalize(cookies));
                    return json(200, Json.obj("saved", cookies.size()));
                }
                case "/result": {
                    String id = Json.str(b.get("id"));
                    synchronized (pending) {
                        // Removing from inflight makes duplicate answers no-ops. If send has
                        // already timed out and dropped the latch, the answer is discarded.
                        if (!id.isEmpty() && inflight.remove(id) != null) {
                            CountDownLatch ev = events.get(id);
                            if (ev != null) {
                                // A null or absent data field is stored as NULL, which send maps
                                // back to null.
                                results.put(id, b.get("data") == null ? NULL : b.get("data"));
                                ev.countDown();
                            }
                        }
                    }
                    return json(200, Json.obj("ok", true));
                }
                // The trusted flag selects the PIN-less path in unlock.
                case "/unlock": return json(200, unlock(Json.str(b.get("id")), b.get("pin"), Json.bool(b.get("trusted"))));
                case "/login/save": return json(200, saveLogin(Json.str(b.get("host")), Json.str(b.get("name")), Json.str(b.get("email")), Json.str(b.get("password"))));
                case "/login/unlock": return json(200, loginUnlock(Json.str(b.get("id")), b.get("pin"), Json.bool(b.get("trusted"))));
                case "/event": return json(200, clientEvent(b));
                case "/tp/events": return json(200, Json.obj("accepted", tpEvents.addMany(b.get("events"))));
                case "/tp/status": {
                    Map<String, Object> st = new LinkedHashMap<>();
                    // Only these five keys are kept, and missing ones are stored as null. "at"
                    // records the receipt time in epoch seconds.
                    for (String k : new String[]{"v", "db_version", "tracker_rules", "ad_rules", "error"})
                        st.put(k, b.get(k));
                    st.put("at", now());
                    tpStatus = st;
                    return json(200, Json.obj("ok", true));
                }
                default: return json(404, new LinkedHashMap<String, Object>());
            }
        } catch (IllegalStateException e) {
            // An IllegalStateException whose message mentions "locked" maps to 423; any other
            // exception maps to 500 with its message.
            return json(e.getMessage() != null && e.getMessage().contains("locked") ? 423 : 500,
                    Json.obj("error", String.valueOf(e.getMessage())));
        } catch (Exception e) {
            return json(500, Json.obj("error", String.valueOf(e.getMessage())));
        }
    }

    private void sendReply(HttpExchange ex, Reply r, String nonce) throws IOException {
        sendBytes(ex, r.status(), r.body(), nonce);
    }

    /** The encrypted tunnel is required unless cfg explicitly sets
     *  bridge_require_enc to false. */
    boolean requireEnc() { return cfg == null || !Boolean.FALSE.equals(cfg.get("bridge_require_enc")); }

    // ── encrypted tunnel (POST /x) ──
    final SecureChannel channel = new SecureChannel();

    private void tunnel(HttpExchange ex) throws IOException {
        // The tunnel accepts only POST.
        if (!ex.getRequestMethod().equals("POST")) { respond(ex, 404, new LinkedHashMap<String, Object>(), null); return; }
        // Reads at most 8,500,000 bytes. Anything after that is left unread and not passed to
        // open.
        byte[] raw = ex.getRequestBody().readNBytes(8_500_000);   // bounded read of the sealed frame
        // Lowercased so the session lookup is case-insensitive.
        String sid = Optional.ofNullable(ex.getRequestHeaders().getFirst("X-SC-Sid")).orElse("").toLowerCase();
        SecureChannel.Session s = channel.find(sid);
        // open yields {sequence number, plaintext}, or null on failure. An unknown session id also
        // ends in the 401 below.
        Object[] opened = s == null ? null : channel.open(s, raw);
        if (opened == null) {                     // any transport failure ⇒ 401, nothing oracle-y
            cors(ex); ex.sendResponseHeaders(401, -1); ex.close(); return;
        }
        byte[] plain = (byte[]) opened[1];
        long seq = (long) opened[0];
        int nl = -1;
        // The inner request line must end with '\n' within the first 2048 bytes; otherwise a
        // sealed 400 is returned.
        for (int k = 0; k < Math.min(plain.length, 2048); k++) if (plain[k] == '\n') { nl = k; break; }
        Reply inner;
        if (nl < 0) inner = json(400, Json.obj("error", "bad request"));
        else {
            String line = new String(plain, 0, nl, StandardCharsets.UTF_8);
            int sp = line.indexOf(' ');
            // Example: "GET /match?host=a.com\n" gives method GET, p "/match", q "host=a.com". A
            // line without a space becomes the method with path "/".
            String method = sp < 0 ? line : line.substring(0, sp);
            String target = sp < 0 ? "/" : line.substring(sp + 1);
            int qm = target.indexOf('?');
            String p = qm < 0 ? target : target.substring(0, qm);
            String q = qm < 0 ? null : target.substring(qm + 1);
            if (p.startsWith("/x")) inner = json(404, Json.obj("error", "not found"));   // no re-entry
            else {
                // Only GETs count as polling for connected(); POSTs do not refresh lastSeen.
                if (method.equals("GET")) lastSeen = now();
                // Everything after the first newline is the request body.
                inner = dispatch(method, p, q, Arrays.copyOfRange(plain, nl + 1, plain.length));
            }
        }
        // compose [status][\n][body] inside the envelope so status rides encrypted too
        byte[] headLine = Crypto.utf8(inner.status() + "\n");
        byte[] pt = new byte[headLine.length + inner.body().length];
        System.arraycopy(headLine, 0, pt, 0, headLine.length);
        System.arraycopy(inner.body(), 0, pt, headLine.length, inner.body().length);
        // Sealed with the request's session and sequence number. The outer HTTP status is 200
        // whatever the inner status is.
        byte[] sealed = channel.seal(s, seq, pt);
        cors(ex);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, sealed.length);
        ex.getResponseBody().write(sealed);
        ex.close();
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        String q = ex.getRequestURI().getRawQuery();

        if (method.equals("OPTIONS")) {
            // A failed preflight gets 403 with no CORS headers.
            if (!originOk(ex)) { ex.sendResponseHeaders(403, -1); ex.close(); return; }
            cors(ex); ex.sendResponseHeaders(200, -1); ex.close(); return;
        }
        // The origin/host check runs before any authentication, for every method.
        if (!originOk(ex)) { respond(ex, 403, Json.obj("error", "forbidden"), null); return; }

        // /x skips verify and the requireEnc gate; the sealed frame is authenticated by its
        // session.
        if (path.equals("/x")) { tunnel(ex); return; }   // encrypted tunnel (carries its own auth)

        // ── plaintext path: /show, the unauthenticated /ping and the signed
        //    handshake /x/hello are always served. Other signed requests get
        //    426 while the encrypted channel is required; with the setting
        //    disabled they are dispatched directly. ──
        String[] outNonce = {""};
        if (method.equals("GET")) {
            // GETs are verified against the hash of an empty body.
            boolean authed = verify(ex, new byte[0], outNonce);
            // An unsigned ping only learns that the bridge is up, that it is unpaired from the
            // caller's view, and whether encryption is required. The "" nonce means no response
            // signature.
            if (path.equals("/ping") && !authed) {
                respond(ex, 200, Json.obj("status", "ok", "app", "SafeCookie",
                        "paired", false, "enc", true, "enc_required", requireEnc()), "");
                return;
            }
            if (!authed) { respond(ex, 401, Json.obj("error", "unauthorized"), ""); return; }
            if (requireEnc()) {   // plaintext REST is disabled
                respond(ex, 426, Json.obj("error",
                        "encrypted channel required — update the SafeCookie extension"), outNonce[0]);
                return;
            }
            // lastSeen is updated only for signed GETs that are dispatched.
            lastSeen = now();
            sendReply(ex, dispatch("GET", path, q, new byte[0]), outNonce[0]);
            return;
        }
        // Reads at most 8,000,000 bytes of body; the rest stays unread.
        if (!method.equals("POST")) { respond(ex, 404, new LinkedHashMap<String, Object>(), null); return; }
        byte[] body = ex.getRequestBody().readNBytes(8_000_000);
        if (path.equals("/show")) {   // unauthenticated; only brings the window to the front
            try { if (onShow != null) onShow.run(); } catch (Exception ignore) {}
            respond(ex, 200, Json.obj("ok", true, "app", "SafeCookie"), "");
            return;
        }
        // /show is answered above without a signature check; every other POST must pass verify.
        if (!verify(ex, body, outNonce)) { respond(ex, 401, Json.obj("error", "unauthorized"), ""); return; }
        String nonce = outNonce[0];
        if (path.equals("/x/hello")) {
            // Pair-key handshake, served even when the encrypted channel is
            // required: it establishes the secure session.
            try {
                Map<String, Object> h = Json.parseObject(new String(body, StandardCharsets.UTF_8));
                // Takes the pair key plus the peer's public key and nonce, and returns {session
                // id, our public key, our nonce}. Any failure, including bad base64 or JSON,
                // yields a signed 400.
                Object[] hs = channel.hello(Repo.pairKey(),
                        Crypto.b64d(Json.str(h.get("pub"))), Crypto.b64d(Json.str(h.get("n"))));
                respond(ex, 200, Json.obj("sid", hs[0], "pub", Crypto.b64((byte[]) hs[1]),
                        "n", Crypto.b64((byte[]) hs[2])), nonce);
            } catch (Exception e) {
                respond(ex, 400, Json.obj("error", "bad handshake"), nonce);
            }
            return;
        }
        // Reached only by signed POSTs other than /show and /x/hello.
        if (requireEnc()) {   // plaintext REST is disabled
            respond(ex, 426, Json.obj("error",
                    "encrypted channel required — update the SafeCookie extension"), nonce);
            return;
        }
        sendReply(ex, dispatch("POST", path, q, body), nonce);
    }

    /**
     * Sentinel that stands for a null result in the results map.
     */
    private static final Object NULL = new Object();

    /**
     * Renames the extension's cookie fields (expirationDate, httpOnly) to the stored names
     * (expires, http_only). Domain defaults to "", path to "/", and secure/http_only to false;
     * name, value and expires may stay null.
     */
    public static List<Object> normalize(List<Object> cookies) {
        List<Object> out = new ArrayList<>();
        for (Object o : cookies) {
            Map<String, Object> c = Json.asMap(o);
            out.add(Json.obj("name", c.get("name"), "value", c.get("value"),
                    "domain", c.getOrDefault("domain", ""), "path", c.getOrDefault("path", "/"),
                    "expires", c.get("expirationDate"),
                    "secure", c.getOrDefault("secure", false),
                    "http_only", c.getOrDefault("httpOnly", false)));
        }
        return out;
    }

    private void log(String action, String domain, String status) {
        // Logging failures are swallowed so they cannot fail a request. It does nothing while
        // logger is null.
        try { if (logger != null) logger.log(action, domain, status); } catch (Exception ignore) {}
    }
    private void log(String action, String domain) { log(action, domain, "ok"); }

    // ── match ──
    Map<String, Object> matchHost(String host) {
        // Reports a match only when the host maps to a service whose stored cookie list is
        // non-null and non-empty.
        Map<String, Object> svc = Repo.findServiceForHost(host);
        if (svc != null && Repo.loadCookies(Json.str(svc.get("id"))) != null &&
                !Repo.loadCookies(Json.str(svc.get("id"))).isEmpty()) {
            Map<String, Object> m = Json.obj("match", true, "id", svc.get("id"),
                    "name", svc.getOrDefault("name", svc.get("id")),
                    "domain", svc.getOrDefault("domain", ""));
            // Adds the PIN status fields so the extension knows whether to prompt before
            // unlocking.
            m.putAll(Repo.pinStatus());
            return m;
        }
        return Json.obj("match", false);
    }

    // ── unlock ──
    Map<String, Object> unlock(String id, Object pinObj, boolean trusted) {
        // Looks up the service by exact id among all stored services.
        Map<String, Object> svc = Repo.loadServices().stream().filter(s -> id.equals(s.get("id")))
                .findFirst().orElse(null);
        List<Object> cookies = svc != null ? Repo.loadCookies(id) : null;
        // An unknown id and an empty cookie store both give "novault".
        if (svc == null || cookies == null || cookies.isEmpty()) return Json.obj("status", "novault");
        String name = Json.str(svc.getOrDefault("name", id));
        if (trusted) {
            Map<String, Object> st = Repo.pinStatus();
            // An active PIN lockout wins over trust, so trusted mode cannot bypass it.
            if (Json.lng(st.get("locked_for"), 0) > 0)
                return Json.obj("status", "locked", "locked_for", st.get("locked_for"));
            // Cookies are returned without a PIN only while trustLeft() is positive; otherwise the
            // caller is told to ask for one.
            if (Repo.trustLeft() > 0) {
                log("Browser Login (no PIN)", name);
                return Json.obj("status", "ok", "cookies", cookies);
            }
            return Json.obj("status", "pin_required");
        }
        // Any result other than "ok" is returned as pinCheck built it, after the just_locked flag
        // is logged and removed.
        Map<String, Object> res = Repo.pinCheck(Json.str(pinObj));
        if ("ok".equals(res.get("status"))) { log("Browser Login (PIN)", name); return Json.obj("status", "ok", "cookies", cookies); }
        if ("bad".equals(res.get("status"))) log("PIN Failed", name, "error");
        else if (Json.bool(res.get("just_locked"))) log("PIN Locked", name, "error");
        res.remove("just_locked");
        return res;
    }

    // ── login half ──
    Map<String, Object> matchLogin(String host) {
        Map<String, Object> svc = Repo.findServiceForHost(host);
        List<Object> cookies = svc != null ? Repo.loadCookies(Json.str(svc.get("id"))) : null;
        boolean hasCookies = cookies != null && !cookies.isEmpty();
        Map<String, Object> acct = Repo.findAccountForHost(host);
        if (!hasCookies && acct == null) return Json.obj("match", false);
        // When the host has cookies, the cookie service supplies name and domain; otherwise the
        // saved account does.
        Map<String, Object> source = hasCookies ? svc : acct;
        boolean expired = false;
        // If sessionState throws, the cookies are reported as not expired.
        if (hasCookies) { try {
            expired = "expired".equals(Repo.sessionState(Json.str(svc.get("id")), cookies, new HashMap<>()).get("state"));
        } catch (Exception ignore) {} }
        Map<String, Object> out = Json.obj("match", true,
                "name", source.getOrDefault("name", host),
                "domain", source.getOrDefault("domain", ""),
                "cookie_expired", expired,
                "cookie", hasCookies, "cookie_id", hasCookies ? svc.get("id") : null,
                "password", acct != null, "account_id", acct != null ? acct.get("id") : null);
        out.putAll(Repo.pinStatus());
        return out;
    }

    Map<String, Object> saveLogin(String host, String name, String email, String password) {
        // Example: host " Example.com " becomes key "example.com" and is stored with domain
        // ".example.com".
        String key = host.trim().toLowerCase();
        if (key.isEmpty() || email.isEmpty() || password.isEmpty())
            return Json.obj("ok", false, "error", "missing fields");
        String enc;
        // An encryption failure is reported as ok=false with its message; nothing is stored.
        try { enc = Repo.encrypt2fa(password); }
        catch (Exception e) { return Json.obj("ok", false, "error", String.valueOf(e.getMessage())); }
        Map<String, Object> existing = Repo.findAccountForHost(key);
        // Reuses the id of an account already matching the host, and reports updated=true in that
        // case.
        String id = existing != null ? Json.str(existing.get("id")) : UUID.randomUUID().toString();
        Repo.addAccount(Json.obj("id", id, "name", name.isEmpty() ? key : name, "email", email,
                "password_enc", enc, "domain", "." + key));
        log("Saved Login (browser)", name.isEmpty() ? key : name);
        return Json.obj("ok", true, "id", id, "updated", existing != null);
    }

    Map<String, Object> loginUnlock(String id, Object pinObj, boolean trusted) {
        Map<String, Object> acct = Repo.loadAccounts().stream().filter(a -> id.equals(a.get("id")))
                .findFirst().orElse(null);
        if (acct == null) return Json.obj("status", "novault");
        String name = Json.str(acct.getOrDefault("name", id));
        if (trusted) return Json.obj("status", "pin_required");   // ceremony is PIN-gated always
        Map<String, Object> res = Repo.pinCheck(Json.str(pinObj));
        if ("ok".equals(res.get("status"))) {
            log("Browser Login (PIN)", name);
            try {
                // A decryption failure is reported as "failed" without details, after the
                // successful PIN was already logged.
                return Json.obj("status", "ok", "email", acct.getOrDefault("email", ""),
                        "password", Repo.decrypt2fa(Json.str(acct.get("password_enc"))));
            } catch (Exception e) { return Json.obj("status", "failed"); }
        }
        if ("bad".equals(res.get("status"))) log("PIN Failed", name, "error");
        else if (Json.bool(res.get("just_locked"))) log("PIN Locked", name, "error");
        res.remove("just_locked");
        return res;
    }

    // ── client events ──
    Map<String, Object> clientEvent(Map<String, Object> b) {
        String type = Json.str(b.get("type"));
        Map<String, Object> svc = Repo.loadServices().stream()
                .filter(s -> Json.str(b.get("id")).equals(s.get("id"))).findFirst().orElse(null);
        // Only "cleanup" and "session_rejected" are accepted; any other type gives ok=false. An
        // unknown service id still gives ok=true, but nothing is logged or flagged.
        if (type.equals("cleanup")) {
            if (svc != null) log("Auto Cleanup", Json.str(svc.getOrDefault("name", svc.get("id"))));
        } else if (type.equals("session_rejected")) {
            // The session flag is set only when cfg is present, since sessFlagSet writes into it.
            if (svc != null && cfg != null) {
                Repo.sessFlagSet(cfg, Json.str(svc.get("id")));
                log("Session Expired", Json.str(svc.getOrDefault("name", svc.get("id"))), "error");
            }
        } else return Json.obj("ok", false);
        return Json.obj("ok", true);
    }

    // ── tracking protection API ──
    Map<String, Object> tpConfig() {
        Map<String, Object> st = Tracking.settings(cfg == null ? new HashMap<>() : cfg);
        Map<String, Object> eff = Tracking.effective(st);
        // yt_ads starts from the effective ad_block setting and is cleared if any whitelist entry
        // for youtube.com exempts "ads".
        boolean yt = Json.bool(eff.get("ad_block"));
        for (Object wo : Json.asList(st.get("whitelist"))) {
            if ("youtube.com".equals(Json.asMap(wo).get("domain"))
                    && Json.asList(Json.asMap(wo).get("exempt")).contains("ads")) yt = false;
        }
        List<String> fpx = Tracking.fpExemptDomains(st);
        // Copies the default fingerprint settings and overrides only "enabled", which follows
        // tracker_block.
        Map<String, Object> fp = new LinkedHashMap<>(Json.asMap(Tracking.defaults().get("fingerprint")));
        fp.put("enabled", Json.bool(eff.get("tracker_block")));
        return Json.obj("v", st.get("v"), "effective", eff, "categories", st.get("categories"),
                "yt_ads", yt, "whitelist", st.get("whitelist"),
                "db_version", Json.lng(Tracking.meta().get("version"), 1), "fingerprint", fp, "fp_exempt", fpx,
                "fp_sig", Crypto.sha1Hex(Crypto.utf8(String.join("|", fpx))).substring(0, 12));
    }

    byte[] tpDomainsBlob() {
        long ver = Json.lng(Tracking.meta().get("version"), 1);
        Object[] cached = tpBlob;
        // Cache hit when the stored version equals the current database version; otherwise the
        // payload is rebuilt from all rows.
        if (cached != null && (long) cached[0] == ver) return (byte[]) cached[1];
        Tracking.ensureSeed(false);
        List<String> companies = new ArrayList<>();
        List<Object> entries = new ArrayList<>();
        Map<String, Integer> idx = new HashMap<>();
        for (Tracking.Row r : Tracking.loadAll()) {
            Integer ci = idx.get(r.company());
            if (ci == null) { ci = companies.size(); idx.put(r.company(), ci); companies.add(r.company()); }
            // Each entry is [domain, 1 for "ad" else 0, category, company index]. Example: rows
            // a.com/X, b.com/Y, c.com/X give companies [X, Y] and indices 0, 1, 0.
            entries.add(List.of(r.domain(), "ad".equals(r.kind()) ? 1 : 0, r.category(), ci));
        }
        byte[] data = Crypto.utf8(Json.write(Json.obj("db_version", ver, "companies", companies,
                "entries", entries)));
        tpBlob = new Object[]{ver, data};
        return data;
    }

    // ── actions from desktop → extension ──
    public void notifyExt(String action) {
        // Dropped silently while the extension is not polling.
        if (!connected()) return;
        synchronized (pending) {
            // An action already waiting in pending is not queued twice. No latch is registered, so
            // any answer to it is discarded in /result.
            for (Map<String, Object> c : pending.values()) if (action.equals(c.get("action"))) return;
            String id = UUID.randomUUID().toString();
            pending.put(id, Json.obj("id", id, "action", action, "domain", null,
                    "url", null, "cookies", null));
        }
    }

    @Override public void tpChanged() { notifyExt("tp_sync"); }

    /** {data, error} from an extension round trip (≤ timeout seconds) */
    public record Result(Object data, String error) {}
    public Result send(String action, String domain, String url, List<Object> cookies, int timeout, boolean first) {
        // Fails at once when the extension has not polled within 3 seconds, without queueing
        // anything.
        if (!connected())
            return new Result(null, "Chrome extension not connected.\n\nMake sure:\n  1. Chrome is open\n"
                    + "  2. SafeCookie Bridge extension is installed\n  3. The extension is enabled\n\n"
                    + "Load it from the 'extension/' folder in\nchrome://extensions  (Developer mode → Load unpacked)");
        String id = UUID.randomUUID().toString();
        CountDownLatch ev = new CountDownLatch(1);
        // The latch is registered under the same lock before the command becomes visible, so even
        // an immediate /result finds it.
        synchronized (pending) {
            events.put(id, ev);
            pending.put(id, Json.obj("id", id, "action", action, "domain", domain,
                    "url", url, "cookies", cookies, "first", first));
        }
        try {
            if (!ev.await(timeout, TimeUnit.SECONDS)) {
                // On timeout the id is removed from all three maps, so an unfetched command is
                // never sent and a late answer is discarded.
                synchronized (pending) { pending.remove(id); inflight.remove(id); events.remove(id); }
                return new Result(null, "Timeout (" + timeout + "s) — is Chrome open with the extension?");
            }
        } catch (InterruptedException e) {
            // Cleared like a timeout, so the abandoned command is not sent and a late /result is ignored.
            synchronized (pending) { pending.remove(id); inflight.remove(id); events.remove(id); }
            Thread.currentThread().interrupt();
            return new Result(null, "Interrupted.");
        }
        // Both the result and the latch are removed, so a completed id leaves no state behind.
        Object data = results.remove(id);
        events.remove(id);
        return new Result(data == NULL ? null : data, null);
    }

}
