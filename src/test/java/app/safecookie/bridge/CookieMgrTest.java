/*
 * Runs CookieMgr's pull, logout, push and delete-all against a browser simulated by
 * BrowserExtension.serve, which uses a JSON file as its cookie jar through the paired client. Each
 * call returns a string array: "1" or "0" for success, then a message.
 */
package app.safecookie.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.safecookie.core.CookieMgr;
import app.safecookie.core.Json;
import app.safecookie.core.Repo;
import app.safecookie.stubs.BrowserExtension;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CookieMgrTest extends BridgeRig {
    final Map<String, Object> shop = Json.obj("id", "shop", "name", "Shop", "domain", ".shop.example",
            "url", "https://shop.example");

    static List<Object> jar(Path p) throws Exception { return Json.asList(Json.parse(Files.readString(p))); }

    @Test void pullPushLogoutAndDeleteAllGoThroughTheExtension() throws Exception {
        CookieMgr mgr = new CookieMgr(log, bridge);
        // BrowserExtension.serve has not started yet, so nothing is connected and pull fails with
        // a not-connected message.
        String[] r = mgr.pull(shop);
        assertEquals("0", r[0]);
        assertTrue(r[1].contains("not connected"), r[1]);

        Path jar = HOME.resolve("jar.json");
        Files.writeString(jar, Json.write(List.of(
                Json.obj("name", "sid", "value", "abc", "domain", ".shop.example", "path", "/",
                        "expirationDate", 4102444800.0, "secure", true, "httpOnly", true),
                Json.obj("name", "pref", "value", "1", "domain", "www.shop.example", "path", "/"),
                Json.obj("name", "other", "value", "x", "domain", ".other.example", "path", "/"))));
        Thread t = new Thread(() -> BrowserExtension.serve(ext, jar));
        t.setDaemon(true);
        t.start();
        // Polls up to 50 times at 100 ms each, about five seconds in all, for the served client to
        // connect.
        for (int i = 0; i < 50 && !bridge.connected(); i++) Thread.sleep(100);

        Repo.sessFlagSet(bridge.cfg, "shop");
        r = mgr.pull(shop);
        assertEquals("1", r[0], r[1]);
        // Only the two cookies under .shop.example are saved. The browser's field names
        // expirationDate and httpOnly are stored as expires and http_only.
        List<Object> saved = Repo.loadCookies("shop");
        assertEquals(2, saved.size());
        assertEquals(Json.obj("name", "sid", "value", "abc", "domain", ".shop.example", "path", "/",
                "expires", 4102444800.0, "secure", true, "http_only", true), saved.get(0));
        // the rejected flag is gone, so the chip shows the cookies' expiry
        assertEquals("ok", Repo.sessionState("shop", saved, Json.asMap(bridge.cfg.get("sess_flags"))).get("state"));

        assertEquals("1", mgr.logout(shop)[0]);
        // Logout removes both shop cookies from the jar and keeps the other site's cookie. Push
        // then writes the saved cookies back under the browser's field names.
        assertEquals(List.of("other"), jar(jar).stream().map(c -> Json.asMap(c).get("name")).toList());

        assertEquals("1", mgr.push(shop)[0]);
        assertEquals(3, jar(jar).size());
        assertTrue(jar(jar).contains(Json.obj("name", "sid", "value", "abc", "domain", ".shop.example", "path", "/",
                "expirationDate", 4102444800.0, "secure", true, "httpOnly", true)));

        assertEquals("1", mgr.logoutAll()[0]);
        assertEquals(List.of(), jar(jar));
        assertEquals("Deleted all sign-ins", log.entries(1).get(0).get("action"));

        // Nothing is saved under the id none, so push has nothing to write and reports "0".
        r = mgr.push(Json.obj("id", "none", "name", "Nothing", "domain", ".none.example"));
        assertEquals("0", r[0]);
        t.interrupt();
    }
}
