/*
 * Cleans incoming third-party request events, encrypts each one with the vault's Fernet key and
 * appends it as one line to a log file. If the write fails, the events go to an in-memory deque
 * instead. Reads decrypt the file, add the in-memory events after it and keep the newest CAP.
 * Writers and readers share the lock, which guards the file, the deque, the line count n and the
 * public counters. The file is rewritten down to CAP lines once n passes 3500.
 */
package app.safecookie.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Third-party (tracker/ad) events, persisted in tp_activity.dat under the data directory:
 *  an encrypted, append-only log with one fernet token per line. The log is wiped on
 *  every start and on clear(). */
@SuppressWarnings("unchecked")
public final class TpEvents {

    /**
     * Most events that reads return, and the most that a trim or the in-memory fallback keeps.
     */
    public static final int CAP = 3000;
    private final Path path = AppPaths.DATA.resolve("tp_activity.dat");
    private final Object lock = new Object();
    private final ArrayDeque<Map<String, Object>> mem = new ArrayDeque<>();
    /**
     * Number of lines this instance believes the log holds; wipe resets it, append adds to it and
     * compact sets it, and it decides when to trim.
     */
    private int n = 0;

    /**
     * version goes up with every stored batch and every clear; blocked and detected add up the
     * hits of stored events only, so count_only events never reach them.
     */
    public volatile long version = 0, blocked = 0, detected = 0;
    public volatile long pending = 0;   // blocked hits not yet collected by takePending()

    public TpEvents() {
        wipe();
    }

    private void wipe() {
        // Delete the log and any leftover .tmp; if a file can't be deleted, truncate it instead.
        for (Path p : new Path[]{path, path.resolveSibling(path.getFileName() + ".tmp")}) {
            try { Files.deleteIfExists(p); } catch (IOException e) {
                try { Files.write(p, new byte[0]); } catch (IOException e2) { /* ignored */ }
            }
        }
        n = 0;
    }

    private static String cut(String s, int len) { return s.length() > len ? s.substring(0, len) : s; }

    /**
     * Returns null for input that is not a map or has an empty domain, and addMany skips those;
     * hits is clamped to 1..100000, so 0 becomes 1 and 250000 becomes 100000.
     */
    private static Map<String, Object> clean(Object raw) {
        if (!(raw instanceof Map)) return null;
        Map<String, Object> e = Json.asMap(raw);
        String domain = Tracking.cleanDomain(e.get("domain"), false);
        if (domain.isEmpty()) return null;
        String kind = "ad".equals(e.get("kind")) ? "ad" : "tracker";
        long hits = Math.max(1, Math.min(Json.lng(e.get("hits"), 1), 100000));
        double ts = Json.num(e.get("ts"), System.currentTimeMillis() / 1000.0);
        // Example: 2e12 is above the threshold and becomes 2e9, while 2e9 is kept as it is.
        if (ts > 1e11) ts /= 1000.0;   // milliseconds -> seconds
        String host = Tracking.cleanDomain(e.get("host"), false);
        // Any kind other than "ad" becomes "tracker", any action other than "blocked" becomes
        // "allowed", an empty host falls back to the domain, and each text field is cut to a fixed
        // length.
        return Json.obj("ts", ts, "page", cut(Tracking.cleanDomain(e.get("page"), false), 120),
                "host", host.isEmpty() ? domain : cut(host, 200), "domain", domain, "kind", kind,
                "category", cut(Json.str(e.get("category")), 30), "company", cut(Json.str(e.get("company")), 80),
                "rtype", cut(Json.str(e.get("rtype")), 20),
                "action", "blocked".equals(e.get("action")) ? "blocked" : "allowed",
                "hits", hits, "count_only", Json.bool(e.get("count_only")));
    }

    @SuppressWarnings("unchecked")
    public int addMany(Object rawEvents) {
        // Only the first 500 items are looked at; the return value counts the stored events, not
        // the count_only or rejected ones.
        List<Map<String, Object>> saved = new ArrayList<>();
        synchronized (lock) {
            List<Object> in = Json.asList(rawEvents);
            for (int i = 0; i < Math.min(500, in.size()); i++) {
                Map<String, Object> c = clean(in.get(i));
                if (c == null) continue;
                // pending is capped at 50,000,000, so at 49,999,990 a 20-hit event leaves it at
                // exactly 50,000,000.
                long hits = Json.lng(c.get("hits"), 1);
                // pending counts every blocked event, including count_only ones
                if ("blocked".equals(c.get("action"))) pending = Math.min(pending + hits, 50_000_000L);
                if (Json.bool(c.get("count_only"))) continue;   // counted only, not stored
                saved.add(c);
                if ("blocked".equals(c.get("action"))) blocked += hits;
                else detected += hits;
            }
            // A batch with nothing stored writes nothing and leaves version alone; append catches
            // its own errors, so the counters are updated even when the events end up in memory.
            if (!saved.isEmpty()) { append(saved); version++; }
        }
        return saved.size();
    }

    private void append(List<Map<String, Object>> saved) {
        try {
            Fernet f = Vault.fernet();
            StringBuilder sb = new StringBuilder();
            for (Map<String, Object> ev : saved) sb.append(f.encrypt(Json.write(ev))).append('\n');
            Files.writeString(path, sb.toString(), StandardCharsets.US_ASCII,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            // Example: n at 3400 plus a 200-event batch gives 3600, which triggers compact and
            // brings n back to 3000; a batch can be up to 500 lines, so n may reach 3999 before a
            // trim.
            n += saved.size();
            if (n > 3500) {   // trim the log back to CAP entries
                // A failed trim leaves the events in the file, so they must not go to mem as well.
                try { compact(); } catch (Exception e) { AppPaths.logError("Couldn't trim the tracker log", e); }
            }
        } catch (Exception e) {
            // vault locked / disk full: keep the events in memory rather than losing them
            mem.addAll(saved);
            while (mem.size() > CAP) mem.pollFirst();
        }
    }

    /**
     * Blank lines and lines that fail to decrypt or parse are skipped; a missing file or a locked
     * vault gives an empty list.
     */
    private List<Map<String, Object>> readFile() {
        List<Map<String, Object>> out = new ArrayList<>();
        try {
            Fernet f = Vault.fernet();
            for (String line : Files.readAllLines(path, StandardCharsets.US_ASCII)) {
                if (line.isBlank()) continue;
                try { out.add(Json.parseObject(f.decryptString(line.trim()))); } catch (Exception ignored) { }
            }
        } catch (Exception ignored) { }
        return out;
    }

    private void compact() throws IOException {
        List<Map<String, Object>> evs = readFile();
        // Lines that could not be read are already gone from evs, so the rewrite drops them as
        // well.
        List<Map<String, Object>> keep = evs.subList(Math.max(0, evs.size() - CAP), evs.size());
        try {
            Fernet f = Vault.fernet();
            StringBuilder sb = new StringBuilder();
            for (Map<String, Object> ev : keep) sb.append(f.encrypt(Json.write(ev))).append('\n');
            Store.atomicWrite(path, sb.toString().getBytes(StandardCharsets.US_ASCII));
            n = keep.size();
        } catch (Vault.VaultError e) {
            // Turns a vault failure into an IOException so that the caller's catch in append logs
            // it.
            throw new IOException(e.getMessage());
        }
    }

    private List<Map<String, Object>> all() {
        synchronized (lock) {
            List<Map<String, Object>> evs = readFile();
            evs.addAll(mem);
            // File events come before memory events, so events held in memory count as the newest;
            // the result is a view over the list built in this call.
            return evs.subList(Math.max(0, evs.size() - CAP), evs.size());
        }
    }

    /** Returns the pending blocked count and resets it to zero. */
    public long takePending() { synchronized (lock) { long c = pending; pending = 0; return c; } }

    /** Puts a previously taken count back into pending. */
    public void giveBack(long count) { synchronized (lock) { pending = Math.min(pending + count, 50_000_000L); } }

    public List<Map<String, Object>> recent(int limit) {
        List<Map<String, Object>> evs = all();
        List<Map<String, Object>> out = new ArrayList<>();
        // Walks backwards so the output is newest first; a limit of zero or less gives an empty
        // list.
        for (int i = evs.size() - 1; i >= 0 && out.size() < limit; i--) out.add(evs.get(i));
        return out;
    }

    public Map<String, Object> summary() {
        List<Map<String, Object>> evs = all();
        Map<String, Long> by = new HashMap<>();
        Set<String> trackers = new HashSet<>(), pages = new HashSet<>();
        for (Map<String, Object> ev : evs) {
            by.merge(Json.str(ev.get("company")).isEmpty() ? Json.str(ev.get("domain")) : Json.str(ev.get("company")),
                     Json.lng(ev.get("hits"), 1), Long::sum);
            trackers.add(Json.str(ev.get("domain")));
            if (!Json.str(ev.get("page")).isEmpty()) pages.add(Json.str(ev.get("page")));
        }
        List<List<Object>> top = new ArrayList<>();
        by.entrySet().stream().sorted((a, b) -> Long.compare(b.getValue(), a.getValue())).limit(5)
          .forEach(en -> top.add(List.of(en.getKey(), en.getValue())));
        // blocked and detected come from the running counters, not from the events read, so they
        // still include events that a trim has dropped.
        return Json.obj("blocked", blocked, "detected", detected, "trackers", trackers.size(),
                "pages", pages.size(), "top", top);
    }

    public void clear() {
        synchronized (lock) {
            mem.clear();
            wipe();
            // Leaves an empty log in place of the deleted one; pending is not reset, so blocked
            // counts not yet collected survive a clear.
            try { Files.write(path, new byte[0]); } catch (IOException ignored) { }
            detected = 0; blocked = 0; version++;
        }
    }
}
