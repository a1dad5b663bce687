package app.safecookie.core;

import app.safecookie.bridge.CookieBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The Cookie Manager jobs. Each is one round trip through the bridge to the
 *  browser extension and returns {"1"|"0", toast text}; nothing is thrown. */
public final class CookieMgr {
    /*
     * The commands the extension carries out (its half of the protocol):
     *   get_cookies   domain        -> the browser's cookies for the domain, as a list
     *   set_cookies   domain, url, cookies, first=true
     *                               -> clear the domain's cookies first, set these, open url
     *   clear_cookies domain        -> delete the domain's cookies
     *   clear_all                   -> delete every cookie
     * Cookies travel in the extension's field names (expirationDate, httpOnly).
     */
    static final String GET = "get_cookies", SET = "set_cookies", CLEAR = "clear_cookies", CLEAR_ALL = "clear_all";
    /** seconds to wait for the extension's answer */
    static final int TIMEOUT = 15;

    private final ActivityLog log;
    private final CookieBridge bridge;

    public CookieMgr(ActivityLog log, CookieBridge bridge) {
        this.log = log;
        this.bridge = bridge;
    }

    /** Browser → vault: store the domain's cookies in the stored shape. */
    public String[] pull(Map<String, Object> service) {
        String id = Json.str(service.get("id")), name = name(service);
        try {
            CookieBridge.Result r = bridge.send(GET, domain(service), Json.str(service.get("url")), null, TIMEOUT, false);
            if (r.error() != null) return fail("Pull failed", name, r.error());
            List<Object> stored = CookieBridge.normalize(Json.asList(r.data()));
            // An empty answer leaves the saved login as it was.
            if (stored.isEmpty())
                return fail("Pull failed", name, "No cookies for " + domain(service)
                        + " in the browser — log in there first.");
            Repo.saveCookies(id, stored);
            Repo.sessFlagClear(bridge.cfg, id);
            log.log("Pulled cookies", name);
            return new String[] {"1", "✓  Saved " + stored.size() + " cookies for " + name + "."};
        } catch (Exception e) { return error("Pulling cookies failed", name, e); }
    }

    /** Vault → browser: the saved cookies back in the extension's field names, then open the site. */
    public String[] push(Map<String, Object> service) {
        String id = Json.str(service.get("id")), name = name(service);
        try {
            List<Object> saved = Repo.loadCookies(id);
            if (saved == null || saved.isEmpty())
                return new String[] {"0", "No saved login for " + name + " yet — press Pull Cookies first."};
            List<Object> out = new ArrayList<>();
            for (Object o : saved) {
                Map<String, Object> c = Json.asMap(o);
                out.add(Json.obj("name", c.get("name"), "value", c.get("value"),
                        "domain", c.get("domain"), "path", c.get("path"),
                        "expirationDate", c.get("expires"),
                        "secure", c.get("secure"), "httpOnly", c.get("http_only")));
            }
            CookieBridge.Result r = bridge.send(SET, domain(service), Json.str(service.get("url")), out, TIMEOUT, true);
            if (r.error() != null) return fail("Push failed", name, r.error());
            log.log("Pushed cookies", name);
            return new String[] {"1", "✓  Logged in to " + name + " in your browser."};
        } catch (Exception e) { return error("Pushing cookies failed", name, e); }
    }

    public String[] logout(Map<String, Object> service) {
        String name = name(service);
        try {
            CookieBridge.Result r = bridge.send(CLEAR, domain(service), Json.str(service.get("url")), null, TIMEOUT, false);
            if (r.error() != null) return fail("Logout failed", name, r.error());
            log.log("Logged out", name);
            return new String[] {"1", "✓  Logged out of " + name + " — its cookies are gone from the browser."};
        } catch (Exception e) { return error("Logout failed", name, e); }
    }

    public String[] logoutAll() {
        try {
            CookieBridge.Result r = bridge.send(CLEAR_ALL, null, null, null, TIMEOUT, false);
            if (r.error() != null) return fail("Delete all sign-ins failed", "Browser", r.error());
            log.log("Deleted all sign-ins", "Browser");
            return new String[] {"1", "✓  All sign-ins deleted from the browser."};
        } catch (Exception e) { return error("Deleting all sign-ins failed", "Browser", e); }
    }

    private static String name(Map<String, Object> s) { return Json.str(s.getOrDefault("name", s.get("id"))); }

    /** The service's domain without its leading dot, e.g. ".youtube.com" → "youtube.com". */
    private static String domain(Map<String, Object> s) { return Json.str(s.get("domain")).replaceFirst("^\\.+", ""); }

    private String[] fail(String action, String name, String why) {
        log.log(action, name, "error");
        return new String[] {"0", why};
    }

    private String[] error(String context, String name, Exception e) {
        AppPaths.logError(context, e);
        return fail(context, name, context + ": " + e.getMessage());
    }
}
