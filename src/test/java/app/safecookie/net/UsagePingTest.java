/*
 * Tests the usage ping from Heartbeat and the blocked-tracker report from Reporter against the
 * VendorServer on loopback, which appends each POST to posts.log as its path, a space and its
 * body. Test 1 checks that start() pings once, which fields are sent, and that stopAndForget()
 * deletes the install id. Test 2 checks that counts go out only while the ping is on, and that a
 * failed send keeps the pending count. The tests are ordered, and both leave the heartbeat
 * stopped.
 */
package app.safecookie.net;

import static org.junit.jupiter.api.Assertions.*;

import app.safecookie.core.AppPaths;
import app.safecookie.core.Json;
import app.safecookie.core.Repo;
import app.safecookie.core.TpEvents;
import app.safecookie.core.Vault;
import app.safecookie.stubs.VendorServer;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The usage ping and the tracker-count report, received by the vendor stand-in on loopback. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UsagePingTest {
    static Path dir, posts;
    static HttpServer server;
    static String origin;
    static {
        try {
            dir = Files.createTempDirectory("sc-ping");
            // The static block runs at class load so safecookie.home is set before the vault is
            // created.
            System.setProperty("safecookie.home", dir.resolve("home").toString());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @BeforeAll
    static void setUp() throws Exception {
        // A vault is set up because the install id is read back through Repo.extGet.
        Vault.setup("correct horse battery".toCharArray(), Vault.Preset.STANDARD);
        posts = dir.resolve("posts.log");
        Files.createDirectories(dir.resolve("site"));
        server = VendorServer.start(0, dir.resolve("site"), posts);
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("safecookie.server", origin);
    }

    @AfterAll
    static void tearDown() { server.stop(0); }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, for at least n lines. It returns what
     * exists even if fewer arrived.
     */
    static List<String> waitForPosts(int n) throws Exception {
        for (int i = 0; i < 100 && (!Files.exists(posts) || Files.readAllLines(posts).size() < n); i++) Thread.sleep(50);
        return Files.exists(posts) ? Files.readAllLines(posts) : List.of();
    }

    @Test @Order(1)
    void thePingCarriesOnlyTheDocumentedFieldsAndForgettingDeletesTheId() throws Exception {
        Heartbeat.start();
        // A second start() must not add a second ping.
        Heartbeat.start();
        List<String> lines = waitForPosts(1);
        // The extra wait gives a late second ping time to show up before the count is checked.
        Thread.sleep(300);
        assertEquals(1, Files.readAllLines(posts).size(), "start twice must still ping once");
        assertTrue(lines.get(0).startsWith("/api/ping "), lines.get(0));
        Map<String, Object> ping = Json.parseObject(lines.get(0).substring("/api/ping ".length()));
        // The ping carries exactly these four fields and nothing else.
        assertEquals(Set.of("install_id", "session_id", "version", "time"), ping.keySet());
        assertEquals(AppPaths.VERSION, ping.get("version"));
        // The install_id sent matches the one stored under Heartbeat.ID_KEY.
        assertEquals(ping.get("install_id"), Repo.extGet(Heartbeat.ID_KEY, null));

        Heartbeat.stopAndForget();
        assertFalse(Heartbeat.on());
        // The id may be removed after stopAndForget returns, so this polls for up to five seconds.
        for (int i = 0; i < 100 && Repo.extGet(Heartbeat.ID_KEY, null) != null; i++) Thread.sleep(50);
        assertNull(Repo.extGet(Heartbeat.ID_KEY, null));
    }

    @Test @Order(2)
    void blockedCountsAreReportedOnlyWhilePingIsOnAndGivenBackOnFailure() throws Exception {
        TpEvents events = new TpEvents();
        // Three blocked hits are queued while the heartbeat is off.
        events.addMany(List.of(Map.of("domain", "ads.tracker-test.example", "action", "blocked", "hits", 3)));
        Files.deleteIfExists(posts);
        Reporter.send(events);   // ping off: nothing sent, the count is dropped
        assertEquals(0, events.pending);
        assertFalse(Files.exists(posts));

        // Turning the heartbeat on recreates posts.log with one ping line.
        Heartbeat.start();
        waitForPosts(1);
        events.addMany(List.of(Map.of("domain", "ads.tracker-test.example", "action", "blocked", "hits", 5)));
        // Nothing listens on port 1, so the send fails and all 5 hits stay pending for the next
        // try.
        System.setProperty("safecookie.server", "http://127.0.0.1:1");
        Reporter.send(events);
        assertEquals(5, events.pending);

        System.setProperty("safecookie.server", origin);
        // With the server back, the 5 hits are sent as one body and pending drops to 0.
        Reporter.send(events);
        assertEquals(0, events.pending);
        assertTrue(waitForPosts(2).contains("/api/blocked {\"blocked\":5}"), Files.readAllLines(posts).toString());
        Heartbeat.stopAndForget();
    }
}
