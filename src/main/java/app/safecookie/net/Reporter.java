package app.safecookie.net;

import app.safecookie.core.AppPaths;
import app.safecookie.core.Json;
import app.safecookie.core.TpEvents;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Reports how many trackers and ads were blocked since the last report, and only while the
 * usage ping is on: the Settings page promises nothing is sent unless the user chose to.
 */
public final class Reporter {

    private Reporter() {}

    static final String URL = "https://api.usage-ping.example/api/blocked";
    static final long EVERY_MIN = 10;

    /** Called once; the report runs on its own daemon thread. */
    public static void start(TpEvents events) {
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Reporter");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleAtFixedRate(() -> send(events), EVERY_MIN, EVERY_MIN, TimeUnit.MINUTES);
    }

    /** One report; what the timer runs. Counts taken while the ping is off are dropped. */
    static void send(TpEvents events) {
        long count = events.takePending();
        if (count == 0 || !Heartbeat.on()) return;
        try {
            Net.post(URL, Json.write(Json.obj("blocked", count)), 20);
        } catch (Exception e) {
            // Put the count back, so the next report carries it.
            events.giveBack(count);
            AppPaths.logError("Tracker-count report failed: " + e, null);
        }
    }
}
