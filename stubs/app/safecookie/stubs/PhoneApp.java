/*
 * Stand-in for the phone app's transfer side — not part of the program. It keeps the phone's
 * accounts {name, site, email, password} and 2FA codes {name, issuer, secret} in a JSON file
 * {"accounts": [...], "totp": [...]}, serves them with the program's own SyncServer (the phone
 * side of "Trust this network"), applies what the PC sends (adding new rows, updating a
 * password, and saving the file), and prints the states, the code to compare and the summary.
 * It exits when the server switches itself off (transfer finished, too many failures, time-out).
 *
 *   PhoneApp FILE [PORT] [--loopback]      (PORT defaults to 9744; --loopback also admits 127.0.0.1)
 */
package app.safecookie.stubs;

import app.safecookie.core.Json;
import app.safecookie.sync.DataStore;
import app.safecookie.sync.SyncKeys;
import app.safecookie.sync.SyncServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PhoneApp implements DataStore {

    private final Path file;
    private final List<Map<String, Object>> accounts = new ArrayList<>(), totp = new ArrayList<>();

    public PhoneApp(Path file) throws IOException {
        this.file = file;
        Map<String, Object> m = Files.exists(file) ? Json.parseObject(Files.readString(file)) : Json.obj();
        for (Object o : Json.asList(m.get("accounts"))) accounts.add(Json.asMap(o));
        for (Object o : Json.asList(m.get("totp"))) totp.add(Json.asMap(o));
    }

    public static void main(String[] args) throws Exception {
        PhoneApp phone = new PhoneApp(Path.of(args[0]));
        int port = args.length > 1 && !args[1].startsWith("--") ? Integer.parseInt(args[1]) : 9744;
        boolean loopback = List.of(args).contains("--loopback");
        SyncServer server = new SyncServer(phone, new SyncServer.Listener() {
            public void onState(String s) { System.out.println("state: " + s); }
            public void onSas(String code) { System.out.println("code to compare: " + code); }
            public void onInfo(String msg) { System.out.println(msg); }
            public void onDone(String summary) { System.out.println(summary); }
            public void onError(String msg) { System.out.println("error: " + msg); }
        }, port, loopback);
        System.out.println("PhoneApp: " + phone.accounts.size() + " account(s) and " + phone.totp.size()
                + " 2FA code(s) in " + args[0] + "; port " + port + (loopback ? ", loopback allowed" : ""));
        server.start();
        while (server.running()) Thread.sleep(300);
    }

    @Override public synchronized List<Map<String, Object>> accounts() { return new ArrayList<>(accounts); }

    @Override public synchronized List<Map<String, Object>> totp() { return new ArrayList<>(totp); }

    /** A row with the same site and user gets the new password; anything else is added. */
    @Override public synchronized int[] applyAccounts(List<Map<String, Object>> adds) {
        int[] c = new int[3];
        for (Map<String, Object> a : adds) {
            Map<String, Object> hit = null;
            for (Map<String, Object> b : accounts)
                if (key(b).equals(key(a))) { hit = b; break; }
            if (hit == null) { accounts.add(a); c[0]++; }
            else if (Json.str(hit.get("password")).equals(Json.str(a.get("password")))) c[2]++;
            else { hit.put("password", a.get("password")); c[1]++; }
        }
        save();
        return c;
    }

    /** 2FA rows match by secret; a new secret is added. */
    @Override public synchronized int[] applyTotp(List<Map<String, Object>> adds) {
        int[] c = new int[3];
        for (Map<String, Object> t : adds) {
            boolean have = false;
            for (Map<String, Object> u : totp)
                have |= SyncKeys.normSecret(Json.str(u.get("secret"))).equals(Json.str(t.get("secret")));
            if (have) c[2]++; else { totp.add(t); c[0]++; }
        }
        save();
        return c;
    }

    private static String key(Map<String, Object> a) {
        return SyncKeys.accountKey(Json.str(a.get("site")), Json.str(a.get("name")), Json.str(a.get("email")));
    }

    private void save() {
        try { Files.writeString(file, Json.write(Json.obj("accounts", accounts, "totp", totp))); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
