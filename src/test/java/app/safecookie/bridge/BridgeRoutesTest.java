/*
 * Drives the bridge's cookie, login and tracking routes through the paired client, after writing
 * the fixtures straight into Repo. ok() fails the test unless the status is 200, showing the body
 * in the failure message, and then parses that body as a JSON object.
 */
package app.safecookie.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.safecookie.core.Json;
import app.safecookie.core.Repo;
import app.safecookie.core.Tracking;
import app.safecookie.stubs.BrowserExtension.Resp;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BridgeRoutesTest extends BridgeRig {
    static Map<String, Object> ok(Resp r) {
        assertEquals(200, r.status(), r.body());
        return Json.parseObject(r.body());
    }

    @Test void matchAndPinUnlockHandOutCookiesAndTheThirdWrongPinLocks() throws Exception {
        Repo.saveServices(List.of(Json.obj("id", "shop", "name", "Shop", "domain", ".shop.example")));
        List<Object> cookies = List.of(Json.obj("name", "sid", "value", "abc", "domain", ".shop.example"));
        Repo.saveCookies("shop", cookies);
        Repo.pinSet("246810");
        Map<String, Object> m = ok(ext.send("GET", "/match?host=www.shop.example", null));
        assertEquals(true, m.get("match"));
        assertEquals("shop", m.get("id"));
        assertEquals(3L, m.get("attempts_left"));

        Map<String, Object> u = ok(ext.send("POST", "/unlock", "{\"id\":\"shop\",\"pin\":\"246810\"}"));
        assertEquals("ok", u.get("status"));
        assertEquals(cookies, u.get("cookies"));

        // Each wrong PIN lowers remaining, from 3 to 2 to 1. The third wrong PIN answers locked
        // with locked_for 600 instead of a count, and from then on even the right PIN gets locked.
        String wrong = "{\"id\":\"shop\",\"pin\":\"111111\"}";
        assertEquals(2L, ok(ext.send("POST", "/unlock", wrong)).get("remaining"));
        assertEquals(1L, ok(ext.send("POST", "/unlock", wrong)).get("remaining"));
        Map<String, Object> locked = ok(ext.send("POST", "/unlock", wrong));
        assertEquals(Json.obj("status", "locked", "locked_for", 600L), locked);
        assertEquals("locked", ok(ext.send("POST", "/unlock", "{\"id\":\"shop\",\"pin\":\"246810\"}")).get("status"));
    }

    @Test void savedLoginMatchesAndUnlocksWithThePin() throws Exception {
        Repo.pinSet("135790");
        Map<String, Object> s = ok(ext.send("POST", "/login/save",
                "{\"host\":\"Mail.Example\",\"name\":\"Mail\",\"email\":\"me@mail.example\",\"password\":\"hunter2-long\"}"));
        assertEquals(true, s.get("ok"));
        Map<String, Object> m = ok(ext.send("GET", "/login/match?host=www.mail.example", null));
        assertEquals(true, m.get("password"));
        assertEquals(s.get("id"), m.get("account_id"));
        String id = Json.str(s.get("id"));
        // Sending trusted=true without a PIN still gets pin_required; only the PIN returns the
        // email and password.
        assertEquals("pin_required", ok(ext.send("POST", "/login/unlock", Json.write(Json.obj("id", id, "trusted", true)))).get("status"));
        assertEquals(Json.obj("status", "ok", "email", "me@mail.example", "password", "hunter2-long"),
                ok(ext.send("POST", "/login/unlock", Json.write(Json.obj("id", id, "pin", "135790")))));
    }

    @Test void trackingConfigAndBlocklistReachTheExtension() throws Exception {
        Tracking.store(List.of(new Tracking.Row("tracker.example", "tracker", "analytics", "Acme")), true);
        // /tp/config must carry both the effective settings and the categories. /tp/domains
        // returns the stored row as a four-element entry with its company listed separately, plus
        // a non-empty db_version.
        Map<String, Object> cfg = ok(ext.send("GET", "/tp/config", null));
        assertTrue(cfg.containsKey("effective") && cfg.containsKey("categories"), cfg.toString());
        Map<String, Object> d = ok(ext.send("GET", "/tp/domains", null));
        assertEquals(List.of("Acme"), d.get("companies"));
        assertEquals(List.of(List.of("tracker.example", 0L, "analytics", 0L)), d.get("entries"));
        assertFalse(Json.str(d.get("db_version")).isEmpty());
    }
}
