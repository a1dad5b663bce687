/*
 * Stand-in for the browser and its SafeCookie extension — not part of the program.
 * It pairs with the desktop bridge on 127.0.0.1 through the pairing code the Security page
 * shows (base32 of the 20-byte pairing key), signs /x/hello the way CookieBridge.verify
 * checks it, runs the SCX1 handshake of SecureChannel and then talks only through /x.
 * The browser's cookie jar is a JSON file: a list of cookies in the extension's field names
 * {name, value, domain, path, expirationDate, secure, httpOnly}.
 *
 *   serve CODE JARFILE [PORT]               poll GET /command once a second, carry out each
 *                                           command on the jar, answer POST /result
 *   send  CODE METHOD PATH [BODY] [PORT]    one request through the tunnel
 *   plain CODE METHOD PATH [BODY] [PORT]    the same request signed in plain text
 */
package app.safecookie.stubs;

import app.safecookie.core.Crypto;
import app.safecookie.core.Json;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.KeyAgreement;

public final class BrowserExtension {

    /** status and body of one answer */
    public record Resp(int status, String body) {}

    /** The extension's side of the bridge protocol: signed requests and the SCX1 tunnel. */
    public static final class Client {
        final String base;
        final byte[] key;
        public String origin = "chrome-extension://safecookie-stand-in";
        private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
        private byte[] sid, kc2s, ks2c;
        private long ctr;

        public Client(String code, int port) {
            base = "http://127.0.0.1:" + port;
            // The code is shown grouped with dashes; only its base32 letters count.
            key = Crypto.b32d(code.toUpperCase().replaceAll("[^A-Z2-7]", ""));
        }

        /** A request signed as verify() expects: HMAC(key, METHOD\npath?query\nts\nnonce\nsha256hex(body)). */
        public Resp signed(String method, String target, String body, long ts, String nonce) throws IOException {
            byte[] b = Crypto.utf8(body == null ? "" : body);
            String sig = Crypto.hex(Crypto.hmacSha256(key,
                    Crypto.utf8(method + "\n" + target + "\n" + ts + "\n" + nonce + "\n" + Crypto.sha256Hex(b))));
            HttpRequest.Builder rq = request(target).header("X-SC-Ts", Long.toString(ts))
                    .header("X-SC-Nonce", nonce).header("X-SC-Sig", sig)
                    .method(method, method.equals("GET") ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(b));
            HttpResponse<byte[]> r = exchange(rq);
            // A signed answer is bound to our nonce: HMAC(key, nonce\nstatus\nsha256hex(body)).
            String sigR = r.headers().firstValue("X-SC-Sig-R").orElse(null);
            if (sigR != null && !sigR.equals(Crypto.hex(Crypto.hmacSha256(key,
                    Crypto.utf8(nonce + "\n" + r.statusCode() + "\n" + Crypto.sha256Hex(r.body()))))))
                throw new IOException("the answer's signature does not match");
            return new Resp(r.statusCode(), new String(r.body(), StandardCharsets.UTF_8));
        }

        public Resp plain(String method, String target, String body) throws IOException {
            return signed(method, target, body, System.currentTimeMillis(), Crypto.hex(Crypto.random(16)));
        }

        /** SCX1 handshake over the signed /x/hello. */
        public void hello() throws Exception {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            kpg.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair eph = kpg.generateKeyPair();
            ECPublicKey pub = (ECPublicKey) eph.getPublic();
            byte[] cPub = new byte[65], cNonce = Crypto.random(16);
            cPub[0] = 4;
            put32(pub.getW().getAffineX(), cPub, 1);
            put32(pub.getW().getAffineY(), cPub, 33);
            Resp r = plain("POST", "/x/hello", Json.write(Json.obj("pub", Crypto.b64(cPub), "n", Crypto.b64(cNonce))));
            if (r.status() != 200) throw new IOException("handshake refused: " + r.status() + " " + r.body());
            Map<String, Object> h = Json.parseObject(r.body());
            byte[] sPub = Crypto.b64d(Json.str(h.get("pub"))), sNonce = Crypto.b64d(Json.str(h.get("n")));
            ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(sPub, 1, 33)), new BigInteger(1, Arrays.copyOfRange(sPub, 33, 65)));
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(eph.getPrivate());
            ka.doPhase(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, pub.getParams())), true);
            byte[] shared = ka.generateSecret();
            byte[] confirm = Crypto.hmacSha256(key, Crypto.utf8("SCX1"), cPub, sPub, cNonce, sNonce);
            kc2s = Crypto.hkdf(shared, Crypto.utf8("SCX1 c2s"), confirm);
            ks2c = Crypto.hkdf(shared, Crypto.utf8("SCX1 s2c"), confirm);
            sid = Crypto.unhex(Json.str(h.get("sid")));
            ctr = 0;
        }

        /** One sealed request: ctr(8) | AES-GCM(kc2s, 0000||ctr, "METHOD target\nbody", AAD "SCX1"|sid|'Q'|ctr). */
        public byte[] frame(String method, String target, String body) {
            long c = ctr++;
            byte[] pt = Crypto.utf8(method + " " + target + "\n" + (body == null ? "" : body));
            byte[] ct = Crypto.gcmEncrypt(kc2s, nonce(c), pt, aad('Q', c));
            return ByteBuffer.allocate(8 + ct.length).putLong(c).put(ct).array();
        }

        /** POST a frame to /x and open the answer, sealed with AAD "SCX1"|sid|'R'|our ctr. */
        public Resp post(byte[] frame) throws Exception {
            HttpResponse<byte[]> r = exchange(request("/x").header("X-SC-Sid", Crypto.hex(sid))
                    .POST(HttpRequest.BodyPublishers.ofByteArray(frame)));
            if (r.statusCode() != 200) return new Resp(r.statusCode(), "");
            byte[] f = r.body();
            long sctr = ByteBuffer.wrap(f, 0, 8).getLong(), reqId = ByteBuffer.wrap(frame, 0, 8).getLong();
            String pt = new String(Crypto.gcmDecrypt(ks2c, nonce(sctr), Arrays.copyOfRange(f, 8, f.length), aad('R', reqId)),
                    StandardCharsets.UTF_8);
            int nl = pt.indexOf('\n');
            return new Resp(Integer.parseInt(pt.substring(0, nl)), pt.substring(nl + 1));
        }

        /** One route through the tunnel, shaking hands first when there is no session. */
        public Resp send(String method, String target, String body) throws Exception {
            if (sid == null) hello();
            return post(frame(method, target, body));
        }

        private HttpRequest.Builder request(String target) {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + target));
            return origin == null ? b : b.header("Origin", origin);
        }

        private HttpResponse<byte[]> exchange(HttpRequest.Builder rq) throws IOException {
            try { return http.send(rq.build(), HttpResponse.BodyHandlers.ofByteArray()); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException(e); }
        }

        private byte[] aad(char dir, long c) {
            return ByteBuffer.allocate(29).put(Crypto.utf8("SCX1")).put(sid).put((byte) dir).putLong(c).array();
        }

        private static byte[] nonce(long c) { return ByteBuffer.allocate(12).putInt(0).putLong(c).array(); }

        private static void put32(BigInteger v, byte[] out, int at) {
            byte[] a = v.toByteArray();
            int n = Math.min(32, a.length);
            System.arraycopy(a, a.length - n, out, at + 32 - n, n);
        }
    }

    /** Poll /command about once a second until interrupted. A lost session (401, e.g. after the
     *  vault locked) or an unreachable bridge means a new handshake on the next poll. */
    public static void serve(Client c, Path jar) {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Resp r = c.send("GET", "/command", null);
                Map<String, Object> cmd = r.status() == 200 ? Json.parseObject(r.body()) : Map.of();
                if (r.status() == 401) c.sid = null;
                if (cmd.containsKey("id")) {
                    Object data = run(c, jar, cmd);
                    c.send("POST", "/result", Json.write(Json.obj("id", cmd.get("id"), "data", data)));
                    continue;
                }
            } catch (Exception e) {
                System.out.println("bridge: " + e.getMessage());
                c.sid = null;
            }
            try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
        }
    }

    /** Carry out one command on the jar; the result is what /result carries back as data. */
    static Object run(Client c, Path jar, Map<String, Object> cmd) throws Exception {
        String action = Json.str(cmd.get("action")), domain = Json.str(cmd.get("domain"));
        List<Object> cookies = Files.exists(jar) ? Json.asList(Json.parse(Files.readString(jar))) : new ArrayList<>();
        System.out.println("command: " + action + (domain.isEmpty() ? "" : " " + domain));
        Object data;
        switch (action) {
            case "get_cookies" -> {
                List<Object> out = new ArrayList<>();
                for (Object o : cookies) if (onDomain(o, domain)) out.add(o);
                return out;
            }
            case "set_cookies" -> {
                // first: the pushed cookies replace the domain's cookies instead of merging in.
                if (Json.bool(cmd.get("first"))) cookies.removeIf(o -> onDomain(o, domain));
                List<Object> in = Json.asList(cmd.get("cookies"));
                for (Object o : in) {
                    Map<String, Object> n = Json.asMap(o);
                    cookies.removeIf(x -> same(Json.asMap(x), n));
                    cookies.add(n);
                }
                System.out.println("opening " + Json.str(cmd.get("url")));
                data = Json.obj("set", in.size());
            }
            case "clear_cookies" -> {
                int before = cookies.size();
                cookies.removeIf(o -> onDomain(o, domain));
                data = Json.obj("removed", before - cookies.size());
            }
            case "clear_all" -> {
                data = Json.obj("removed", cookies.size());
                cookies.clear();
            }
            case "tp_sync" -> {
                Resp cfg = c.send("GET", "/tp/config", null), dom = c.send("GET", "/tp/domains", null);
                System.out.println("tp/config " + cfg.status() + " " + cfg.body());
                System.out.println("tp/domains " + dom.status() + " " + dom.body());
                return Json.obj("ok", true);
            }
            default -> { return Json.obj("error", "unknown action " + action); }
        }
        Files.writeString(jar, Json.write(cookies));
        return data;
    }

    /** As the browser's cookies.getAll({domain}): the domain itself and its subdomains. */
    private static boolean onDomain(Object o, String domain) {
        String d = Json.str(Json.asMap(o).get("domain")).replaceFirst("^\\.+", "").toLowerCase();
        String want = domain.replaceFirst("^\\.+", "").toLowerCase();
        return d.equals(want) || d.endsWith("." + want);
    }

    private static boolean same(Map<String, Object> a, Map<String, Object> b) {
        return Json.str(a.get("name")).equals(Json.str(b.get("name")))
                && Json.str(a.get("domain")).equals(Json.str(b.get("domain")))
                && Json.str(a.get("path")).equals(Json.str(b.get("path")));
    }

    public static void main(String[] a) throws Exception {
        if (a.length < 3 || !List.of("serve", "send", "plain").contains(a[0])) {
            System.err.println("usage: serve CODE JARFILE [PORT] | send CODE METHOD PATH [BODY] [PORT] | plain CODE METHOD PATH [BODY] [PORT]");
            System.exit(2);
        }
        if (a[0].equals("serve")) {
            Client c = new Client(a[1], a.length > 3 ? Integer.parseInt(a[3]) : 9742);
            System.out.println("polling 127.0.0.1 for commands; jar " + a[2]);
            serve(c, Path.of(a[2]));
            return;
        }
        Client c = new Client(a[1], a.length > 5 ? Integer.parseInt(a[5]) : 9742);
        String body = a.length > 4 ? a[4] : null;
        Resp r = a[0].equals("send") ? c.send(a[2].toUpperCase(), a[3], body) : c.plain(a[2].toUpperCase(), a[3], body);
        System.out.println(r.status());
        System.out.println(r.body());
    }
}
