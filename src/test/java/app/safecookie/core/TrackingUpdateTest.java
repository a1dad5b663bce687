/*
 * Tests the tracker blocklist. ensureSeed stores the built-in rows, and update() fetches
 * api/blocklist.json from the VendorServer on loopback, found through safecookie.server, and
 * merges it. serve(n) writes a list of n new domains tagged with rev "r<n>". The tests are
 * ordered: test 2 starts from the count test 1 leaves, and every failure it triggers must leave
 * that count unchanged.
 */
package app.safecookie.core;

import static org.junit.jupiter.api.Assertions.*;

import app.safecookie.stubs.VendorServer;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The blocklist: the built-in seed, then "Update now" against the vendor stand-in on loopback. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TrackingUpdateTest {
    static Path dir;
    static {
        try {
            dir = Files.createTempDirectory("sc-tpupdate");
            // Home is a subdirectory, so the served site and posts.log sit beside it in dir.
            System.setProperty("safecookie.home", dir.resolve("home").toString());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static HttpServer server;
    static Path listFile;

    @BeforeAll
    static void setUp() throws Exception {
        Vault.setup("correct horse battery".toCharArray(), Vault.Preset.STANDARD);
        listFile = dir.resolve("site/api/blocklist.json");
        Files.createDirectories(listFile.getParent());
        // Port 0 lets the system pick a free port, which is then read back for the server URL.
        server = VendorServer.start(0, dir.resolve("site"), dir.resolve("posts.log"));
        System.setProperty("safecookie.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterAll
    static void tearDown() { server.stop(0); }

    static void serve(int rows) throws Exception {
        List<Object> entries = new ArrayList<>();
        // Each entry is one string of four pipe-separated fields with a distinct domain.
        for (int i = 0; i < rows; i++) entries.add("t" + i + ".tracker-test.example|tracker|analytics|Test Co");
        Files.writeString(listFile, Json.write(Json.obj("rev", "r" + rows, "entries", entries)));
    }

    @Test @Order(1)
    void firstSeedStoresTheBuiltInListAndUpdateMergesTheServedOne() throws Exception {
        Tracking.ensureSeed(true);
        int builtin = Tracking.builtinRows().size();
        assertTrue(builtin >= 30);
        // After the first seed the stored count equals the built-in rows.
        assertEquals(builtin, Tracking.count());

        serve(25);
        // update() answers {"1" or "0", message}, and the message is passed to assertions so a
        // failure shows it.
        String[] res = Tracking.update();
        assertEquals("1", res[0], res[1]);
        assertTrue(res[1].contains("25 from the SafeCookie server (list r25)"), res[1]);
        // All 25 served domains are new, so the count grows by exactly 25 and the list's rev is
        // recorded.
        assertEquals(builtin + 25, Tracking.count());
        assertEquals("r25", Tracking.meta().get("remote_rev"));
    }

    @Test @Order(2)
    void aBrokenListOrNoServerKeepsTheDomainsOnThisPc() throws Exception {
        int before = Tracking.count();
        serve(5);
        // A list of only 5 valid rows is refused as broken rather than merged.
        String[] res = Tracking.update();
        assertEquals("0", res[0]);
        assertTrue(res[1].contains("list looks broken (5 valid rows)"), res[1]);

        // Truncated JSON is refused too.
        Files.writeString(listFile, "{\"entries\": [");
        assertEquals("0", Tracking.update()[0]);

        // Nothing listens on port 1, so the fetch fails with ConnectException.
        System.setProperty("safecookie.server", "http://127.0.0.1:1");
        res = Tracking.update();
        assertEquals("0", res[0]);
        assertTrue(res[1].startsWith("Couldn't get the list from SafeCookie (ConnectException"), res[1]);
        // None of the three failures removed or added any rows.
        assertEquals(before, Tracking.count());
    }
}
