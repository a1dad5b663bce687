package app.safecookie.net;

import app.safecookie.core.AppPaths;
import app.safecookie.core.Json;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

/**
 * "Check for updates": reads update.json from the downloads folder (beside the repair files)
 * and compares its version with this one.
 */
public final class Updater {

    private Updater() {}

    static final String FOLDER = "https://downloads.example/down/safecookie/";
    static final String INFO = FOLDER + "update.json";

    /**
     * Never throws. ok=false comes with a readable error; otherwise available tells whether
     * latest is newer than current, with the release's title, features, fixes, notes and
     * download url (folder when it names none).
     */
    public static Map<String, Object> fetch() {
        Map<String, Object> out = Json.obj("ok", false, "error", "", "available", false,
                "latest", AppPaths.VERSION, "current", AppPaths.VERSION, "title", "",
                "features", new ArrayList<>(), "fixes", new ArrayList<>(), "notes", "",
                "url", "", "folder", FOLDER);
        try {
            Map<String, Object> info = Json.parseObject(new String(Net.get(INFO, 20, 1_000_000), StandardCharsets.UTF_8));
            String latest = Json.str(info.get("version")).trim();
            if (latest.isEmpty()) throw new IllegalArgumentException("no version in the update information");
            out.put("latest", latest);
            out.put("available", compare(latest, AppPaths.VERSION) > 0);
            out.put("title", info.get("title") != null ? Json.str(info.get("title")) : "SafeCookie " + latest);
            out.put("features", Json.asList(info.get("features")));
            out.put("fixes", Json.asList(info.get("fixes")));
            out.put("notes", Json.str(info.get("notes")));
            out.put("url", Json.str(info.get("url")));
            out.put("ok", true);
        } catch (Exception e) {
            out.put("error", "Couldn't check for updates (" + e.getClass().getSimpleName() + ": " + e.getMessage() + ").");
        }
        return out;
    }

    /** Numeric, part by part: 2.10.0 is newer than 2.9.1, and 2.6 equals 2.6.0. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(part(x, i), part(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static long part(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
