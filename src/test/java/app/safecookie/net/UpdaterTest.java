/*
 * Checks Updater.fetch against down/safecookie/update.json served by the VendorServer on loopback,
 * reached through safecookie.server. fetch answers a map with ok. On success it adds available,
 * latest and current plus the release notes, and on failure an error text that includes the
 * exception.
 */
package app.safecookie.net;

import static org.junit.jupiter.api.Assertions.*;

import app.safecookie.core.Json;
import app.safecookie.stubs.VendorServer;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** "Check for updates" against update.json in the downloads folder of the vendor stand-in. */
class UpdaterTest {
    static Path dir, info;
    static HttpServer server;
    static {
        try {
            dir = Files.createTempDirectory("sc-updater");
            // The static block runs at class load so safecookie.home is set before Updater first
            // runs.
            System.setProperty("safecookie.home", dir.resolve("home").toString());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @BeforeAll
    static void setUp() throws Exception {
        info = dir.resolve("site/down/safecookie/update.json");
        Files.createDirectories(info.getParent());
        // Port 0 lets the system pick a free port, which is then read back for the server URL.
        server = VendorServer.start(0, dir.resolve("site"), dir.resolve("posts.log"));
        System.setProperty("safecookie.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterAll
    static void tearDown() { server.stop(0); }

    @Test
    void aNewerVersionComesWithItsNotesAndTheSameOneDoesNot() throws Exception {
        // 2.10.0 is newer than 2.6.0 only when the parts are compared as numbers
        Files.writeString(info, Json.write(Json.obj("version", "2.10.0", "title", "Faster unlock",
                "features", List.of("PIN unlock"), "fixes", List.of("tray icon"), "notes", "Thanks!",
                "url", "https://downloads.example/down/safecookie/SafeCookie-2.10.0.zip")));
        // The error text is passed as the message, so a failed fetch shows why.
        Map<String, Object> res = Updater.fetch();
        assertEquals(true, res.get("ok"), Json.str(res.get("error")));
        assertEquals(true, res.get("available"));
        assertEquals("2.10.0", res.get("latest"));
        // current is the running version, 2.6.0.
        assertEquals("2.6.0", res.get("current"));
        assertEquals("Faster unlock", res.get("title"));
        assertEquals(List.of("PIN unlock"), res.get("features"));
        assertEquals(List.of("tray icon"), res.get("fixes"));
        assertEquals("Thanks!", res.get("notes"));
        assertTrue(Json.str(res.get("url")).endsWith("SafeCookie-2.10.0.zip"));

        // A two-part version equal to the running one is not offered as an update.
        Files.writeString(info, "{\"version\": \"2.6\"}");
        res = Updater.fetch();
        assertEquals(true, res.get("ok"));
        assertEquals(false, res.get("available"));
    }

    @Test
    void aMissingOrUnreadableAnswerIsAReadableError() throws Exception {
        Files.deleteIfExists(info);
        Map<String, Object> res = Updater.fetch();
        assertEquals(false, res.get("ok"));
        // A missing file reaches fetch as HTTP 404 and comes back as ok false with a readable
        // message.
        assertTrue(Json.str(res.get("error")).startsWith("Couldn't check for updates (IOException: HTTP 404"), Json.str(res.get("error")));

        // A body that isn't JSON also yields ok false with a non-empty error.
        Files.writeString(info, "<html>maintenance</html>");
        res = Updater.fetch();
        assertEquals(false, res.get("ok"));
        assertFalse(Json.str(res.get("error")).isEmpty());
    }
}
