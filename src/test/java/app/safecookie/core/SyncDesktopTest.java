/*
 * Runs SyncDesktop end to end between the Repo store on this PC and a PhoneApp backed by a JSON
 * file, over a real SyncServer on loopback at SyncNet.PORT. Each test calls start() to reset the
 * PC to accounts A and C plus secret S1, and to write the phone's JSON to a fresh file. Then run()
 * connects a SyncClientCore, does the handshake and confirm, and transfers in one mode. pc() and
 * phone() flatten each side into site|email|password strings followed by 2FA secrets, so whole
 * states can be compared. Every server binds the same port, so close() must run before each
 * further start() in a test.
 */
package app.safecookie.core;

import static org.junit.jupiter.api.Assertions.*;

import app.safecookie.stubs.PhoneApp;
import app.safecookie.sync.SyncClientCore;
import app.safecookie.sync.SyncNet;
import app.safecookie.sync.SyncServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Phone transfer through SyncDesktop against a real SyncServer on loopback over the phone stand-in. */
class SyncDesktopTest {
    static Path home;

    static {
        // The static block runs at class load so safecookie.home names a fresh temporary directory
        // before @BeforeAll sets up the vault.
        try {
            home = Files.createTempDirectory("sc-sync");
            System.setProperty("safecookie.home", home.toString());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * A matches the PC's A by site and email. B is unknown to the PC and is given as a full URL,
     * and the TOTP secret contains a space.
     */
    static final String PHONE = "{\"accounts\":[{\"name\":\"A\",\"site\":\"a.example\",\"email\":\"ann\",\"password\":\"pw1\"},"
            + "{\"name\":\"B\",\"site\":\"https://www.b.example/login\",\"email\":\"bob\",\"password\":\"pw2\"}],"
            + "\"totp\":[{\"name\":\"S2\",\"issuer\":\"Two\",\"secret\":\"JBSW Y3DP\"}]}";

    /**
     * Listener callbacks add to this queue from the server's side, and next() waits on it with a
     * timeout.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    SyncServer server;
    SyncClientCore client;
    Path phoneFile;

    @BeforeAll
    static void vault() throws Exception {
        Vault.setup("correct horse battery");
    }

    @AfterEach
    void close() {
        // The client closes before the server stops. Tests also call this between start() calls to
        // free SyncNet.PORT.
        if (client != null) client.close();
        if (server != null) server.stop();
    }

    /** This PC holds A (pw1), C (pw3) and the 2FA secret S1; the phone holds the given JSON. */
    void start(String phoneJson, String pcPasswordOfA) throws Exception {
        // The accounts table is emptied first, so each start() leaves the PC with exactly the two
        // accounts below, as the PC_TO_PHONE check in the first test shows.
        Store.putAll("accounts", Map.of(), true);
        // Domains carry a leading dot and passwords are stored through encrypt2fa. A's password
        // comes from the caller, so a test can make it clash with the phone's pw1.
        Repo.addAccountsBulk(List.of(
                Json.obj("id", "a", "name", "A", "email", "ann", "password_enc", Repo.encrypt2fa(pcPasswordOfA), "domain", ".a.example"),
                Json.obj("id", "c", "name", "C", "email", "cat", "password_enc", Repo.encrypt2fa("pw3"), "domain", ".c.example")));
        // save2fa leaves S1 as the only secret on the PC.
        Repo.save2fa(List.of(Json.obj("id", "s1", "name", "S1", "issuer", "One", "secret_enc", Repo.encrypt2fa("GEZDGNBV"))));
        // Each start() gets its own phone file, so writes from an earlier run stay out of later
        // checks.
        phoneFile = Files.createTempFile(home, "phone", ".json");
        Files.writeString(phoneFile, phoneJson);
        events.clear();
        // The listener records states, the SAS code as "sas <code>", completion and errors, and
        // ignores info messages.
        server = new SyncServer(new PhoneApp(phoneFile), new SyncServer.Listener() {
            public void onState(String s) { events.add(s); }
            public void onSas(String code) { events.add("sas " + code); }
            public void onInfo(String msg) {}
            public void onDone(String summary) { events.add("done"); }
            public void onError(String msg) { events.add("error " + msg); }
        }, SyncNet.PORT, true);
        server.start();
    }

    SyncClientCore connect() throws Exception {
        // The client is kept in a field so close() can release it after the test.
        client = SyncClientCore.connect("127.0.0.1", SyncNet.PORT, 2000, true);
        return client;
    }

    /**
     * confirm() after handshake() stands for the user accepting the shown code. Transfer happens
     * only after it, and progress messages are dropped.
     */
    SyncDesktop.Result run(SyncDesktop.Mode mode, SyncDesktop.Resolver resolver) throws Exception {
        connect().handshake();
        client.confirm();
        return SyncDesktop.run(client, mode, resolver, s -> {});
    }

    /** site|email|password of the PC's accounts, and the PC's 2FA secrets. */
    static List<String> pc() {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> a : Repo.loadAccounts())
            out.add(Json.str(a.get("domain")) + "|" + a.get("email") + "|" + Repo.decrypt2fa(Json.str(a.get("password_enc"))));
        for (Map<String, Object> t : Repo.load2fa()) out.add(Repo.decrypt2fa(Json.str(t.get("secret_enc"))));
        return out;
    }

    /** site|email|password of the phone file's accounts, and its 2FA secrets. */
    List<String> phone() throws Exception {
        List<String> out = new ArrayList<>();
        PhoneApp p = new PhoneApp(phoneFile);
        for (Map<String, Object> a : p.accounts()) out.add(a.get("site") + "|" + a.get("email") + "|" + a.get("password"));
        for (Map<String, Object> t : p.totp()) out.add(Json.str(t.get("secret")));
        return out;
    }

    /**
     * Fails the test if SyncDesktop asks for any conflict decision at all.
     */
    static final SyncDesktop.Resolver NO_CONFLICTS = c -> { throw new AssertionError("no conflict expected: " + c); };

    @Test
    void eachDirectionAddsTheOtherSidesRowsAndSaysSo() throws Exception {
        // Phone to PC adds B and the TOTP secret. A has the same password on both sides, so it
        // counts as unchanged. The PC stores B as .b.example and the secret without its space, and
        // the phone file stays byte for byte the same.
        start(PHONE, "pw1");
        assertEquals("This PC: 2 added, 0 updated, 1 unchanged. The phone was not changed.",
                run(SyncDesktop.Mode.PHONE_TO_PC, NO_CONFLICTS).summary());
        assertEquals(List.of(".a.example|ann|pw1", ".c.example|cat|pw3", ".b.example|bob|pw2", "GEZDGNBV", "JBSWY3DP"), pc());
        assertEquals(PHONE, Files.readString(phoneFile));
        close();

        // PC to phone adds C and S1 to the phone as plain c.example without the dot. The phone's
        // own entries keep their original text, and the PC keeps only its starting rows.
        start(PHONE, "pw1");
        assertEquals("Phone: 2 added, 0 updated, 1 unchanged. This PC was not changed.",
                run(SyncDesktop.Mode.PC_TO_PHONE, NO_CONFLICTS).summary());
        assertEquals(List.of("a.example|ann|pw1", "https://www.b.example/login|bob|pw2", "c.example|cat|pw3",
                "JBSW Y3DP", "GEZDGNBV"), phone());
        assertEquals(List.of(".a.example|ann|pw1", ".c.example|cat|pw3", "GEZDGNBV"), pc());
        close();

        // Both ways leaves each side with three accounts and two secrets.
        start(PHONE, "pw1");
        assertEquals("This PC: 2 added, 0 updated, 1 unchanged. Phone: 2 added, 0 updated, 1 unchanged.",
                run(SyncDesktop.Mode.BOTH, NO_CONFLICTS).summary());
        assertEquals(5, pc().size());
        assertEquals(5, phone().size());
        assertTrue(events.contains("done"));
    }

    @Test
    void aConflictLandsOnTheChosenSideAndCancelChangesNothing() throws Exception {
        List<SyncDesktop.Conflict> asked = new ArrayList<>();
        // The PC's password wins: the phone is updated, the PC keeps its own.
        start(PHONE, "pc-pw");
        assertEquals("This PC: 2 added, 0 updated, 1 unchanged. Phone: 2 added, 1 updated, 0 unchanged.",
                run(SyncDesktop.Mode.BOTH, c -> { asked.addAll(c); return Map.of(c.get(0).key(), true); }).summary());
        assertEquals(List.of(new SyncDesktop.Conflict("s:a.example|ann", "A", "ann", "a.example", "pc-pw", "pw1")), asked);
        assertTrue(phone().contains("a.example|ann|pc-pw"));
        assertTrue(pc().contains(".a.example|ann|pc-pw"));
        close();

        // The phone's wins: the PC is updated, the phone keeps its own.
        start(PHONE, "pc-pw");
        // false picks the phone's value, so the PC counts one update while the phone file stays
        // the same.
        assertEquals("This PC: 2 added, 1 updated, 0 unchanged. The phone was not changed.",
                run(SyncDesktop.Mode.PHONE_TO_PC, c -> Map.of(c.get(0).key(), false)).summary());
        assertTrue(pc().contains(".a.example|ann|pw1"));
        assertEquals(PHONE, Files.readString(phoneFile));
        close();

        // PC → phone knows only the phone's tag, so the phone's password is not shown.
        asked.clear();
        start(PHONE, "pc-pw");
        // In this direction only the phone's tag is known, so the conflict carries no phone
        // password.
        run(SyncDesktop.Mode.PC_TO_PHONE, c -> { asked.addAll(c); return Map.of(c.get(0).key(), true); });
        assertNull(asked.get(0).phonePassword());
        assertTrue(phone().contains("a.example|ann|pc-pw"));
        close();

        // Cancel in the dialog: nothing is written on either side.
        start(PHONE, "pc-pw");
        List<String> before = pc();
        // The resolver throwing InterruptedException aborts the run. Both sides staying equal to
        // their earlier state shows that conflicts are settled before anything is written.
        assertThrows(InterruptedException.class,
                () -> run(SyncDesktop.Mode.BOTH, c -> { throw new InterruptedException("cancelled"); }));
        assertEquals(before, pc());
        assertEquals(PHONE, Files.readString(phoneFile));
    }

    @Test
    void aWrongCodeClosesTheConnectionAndThePhoneListensAgain() throws Exception {
        start(PHONE, "pw1");
        // The code handshake() returns must equal the SAS the phone side reports.
        String code = connect().handshake();
        assertEquals("sas " + code, next("sas "));
        // The user typed another code: the page closes the session without confirming.
        client.close();
        assertEquals("error The PC disconnected (the code may not have matched).", next("error"));
        assertEquals("listening", next("listening"));
        assertEquals(PHONE, Files.readString(phoneFile));
        // The right code afterwards still transfers, once the phone has let go of the closed socket.
        Thread.sleep(300);
        assertTrue(run(SyncDesktop.Mode.PC_TO_PHONE, NO_CONFLICTS).summary().startsWith("Phone: 2 added"));
    }

    @Test
    void discoveryFindsALoopbackServerOnlyWhenAllowed() throws Exception {
        start(PHONE, "pw1");
        // The last argument allows loopback. With it on and no local addresses the server is found
        // at 127.0.0.1. With it off, nothing is found.
        assertEquals(List.of("127.0.0.1"), SyncDesktop.discover(List.of(), 1000, s -> {}, true));
        assertEquals(List.of(), SyncDesktop.discover(List.of("127.0.0.9"), 1000, s -> {}, false));
        // The /24 of a local address is searched: here the loopback one stands in for the LAN.
        assertTrue(SyncDesktop.discover(List.of("127.0.0.9"), 2000, s -> {}, true).contains("127.0.0.2"));
    }

    String next(String prefix) throws InterruptedException {
        // Events that don't match the prefix are consumed and skipped. The method returns null
        // once a poll waits five seconds with nothing.
        for (String e; (e = events.poll(5, TimeUnit.SECONDS)) != null; ) if (e.startsWith(prefix)) return e;
        return null;
    }
}
