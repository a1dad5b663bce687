package app.safecookie.net;

import app.safecookie.core.AppPaths;
import app.safecookie.core.Json;
import app.safecookie.core.Repo;
import app.safecookie.core.Store;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The anonymous usage ping (off by default): while on, every 10 minutes it posts a random
 * install ID, a random session ID, the app version and the time — nothing else.
 */
public final class Heartbeat {

    private Heartbeat() {}

    static final String URL = "https://api.usage-ping.example/api/ping";
    static final long EVERY_MIN = 10;
    static final String SESSION = UUID.randomUUID().toString();
    /*
     * Kept in ext_state rather than config: the whole config map is saved back by
     * Tracking.commit and travels in backups, either of which would bring a forgotten ID back.
     */
    static final String ID_KEY = "install_id";

    /** One daemon thread runs the pings and the store work, so callers never wait. */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Heartbeat");
        t.setDaemon(true);
        return t;
    });
    private static ScheduledFuture<?> task;
    private static String installId;

    public static synchronized void start() {
        if (task != null) return;
        task = TIMER.scheduleAtFixedRate(Heartbeat::beat, 0, EVERY_MIN, TimeUnit.MINUTES);
    }

    /** Stops the pings at once and deletes the install ID. */
    public static synchronized void stopAndForget() {
        if (task != null) task.cancel(false);
        task = null;
        // Queued behind a ping that is already running, so that ping cannot store the ID again.
        TIMER.execute(() -> {
            installId = null;
            try { Store.delete("ext_state", ID_KEY); } catch (Exception e) { AppPaths.logError("Couldn't delete the install ID", e); }
        });
    }

    /** Whether the usage ping is on; the tracker-count report is sent only then. */
    static synchronized boolean on() { return task != null; }

    /** One ping; what the timer runs. */
    static void beat() {
        try {
            if (installId == null) {
                Object stored = Repo.extGet(ID_KEY, null);
                if (stored instanceof String s) installId = s;
                else Repo.extSet(ID_KEY, installId = UUID.randomUUID().toString());
            }
            Net.post(URL, Json.write(Json.obj("install_id", installId, "session_id", SESSION,
                    "version", AppPaths.VERSION, "time", System.currentTimeMillis() / 1000)), 20);
        } catch (Exception e) {
            AppPaths.logError("Usage ping failed: " + e, null);
        }
    }
}
