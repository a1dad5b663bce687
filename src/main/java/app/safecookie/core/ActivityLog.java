/*
 * Appends each activity entry as one JSON line to a file named after the current date in the logs
 * folder, then hands the same map to every subscriber. entries reads back the newest entries,
 * walking the date-named files newest-first and each file from its last line upward.
 */
package app.safecookie.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Thread-safe JSONL activity log, one file per day, with subscribers that get
 * each new entry. entries() reads the newest entries across days. */
public final class ActivityLog {
    /**
     * A copy-on-write list lets subscribe and unsubscribe run while log iterates, without a
     * ConcurrentModificationException.
     */
    private final List<Consumer<Map<String, Object>>> subs = new CopyOnWriteArrayList<>();

    /**
     * Synchronized so that concurrent appends do not interleave lines. Subscribers also run under
     * this lock.
     */
    public synchronized void log(String action, String service, String status) {
        var now = LocalDateTime.now();
        var e = Json.obj("ts", now.format(DateTimeFormatter.ofPattern("HH:mm:ss")),
                "date", now.toLocalDate().toString(), "action", action, "service", service, "status", status);
        try {
            Files.writeString(AppPaths.LOGS.resolve(now.toLocalDate() + ".log"), Json.write(e) + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ex) { AppPaths.logError("Couldn't write the activity log", ex); }
        // A failing subscriber is ignored so that it cannot stop the others or the log call.
        for (var s : subs) try { s.accept(e); } catch (Exception ignored) {}
    }

    public void log(String action, String service) { log(action, service, "ok"); }

    public List<Map<String, Object>> entries(int limit) {
        var out = new ArrayList<Map<String, Object>>();
        List<Path> files = new ArrayList<>();
        try (var st = Files.list(AppPaths.LOGS)) {
            // Only yyyy-MM-dd.log files match, so error.log in the same folder is skipped.
            st.filter(p -> p.getFileName().toString().matches("\\d{4}-\\d{2}-\\d{2}\\.log")).forEach(files::add);
        } catch (IOException e) { return out; }
        // ISO dates sort lexically in date order, so reversing the sort puts the newest day first.
        files.sort(Comparator.reverseOrder());
        for (var f : files) {
            List<String> lines;
            try { lines = Files.readAllLines(f, StandardCharsets.UTF_8); } catch (IOException e) { continue; }
            for (int i = lines.size() - 1; i >= 0; i--) {
                // Lines that fail to parse are skipped and do not count toward limit.
                try { out.add(Json.parseObject(lines.get(i))); } catch (Exception ignored) {}
                if (out.size() >= limit) return out;
            }
        }
        return out;
    }

    /** Live feed of new entries. */
    public void subscribe(Consumer<Map<String, Object>> sink) { subs.add(sink); }

    public void unsubscribe(Consumer<Map<String, Object>> sink) { subs.remove(sink); }
}
