package app.safecookie.core;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

/** Paths. Portable when possible: data lives next to the code location if it
 * is writable, otherwise in a per-user folder. */
public final class AppPaths {
    public static final String VERSION = "2.6.0";
    public static final int BRIDGE_PORT = 9742;

    public static final Path BASE;
    /** The directory holding the jar (when launched as a jar); null otherwise. */
    public static final Path APP_DIR;
    public static final Path DATA, JARS, LOGS, STORE, VAULT_FILE;

    static {
        // Where is the jar?
        Path jarDir = null;
        try {
            var src = Path.of(AppPaths.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // Only a real .jar file sets APP_DIR. A classes directory leaves it null.
            if (Files.isRegularFile(src) && src.toString().toLowerCase().endsWith(".jar"))
                jarDir = src.toAbsolutePath().getParent();
        } catch (Exception ignored) {}
        APP_DIR = jarDir;

        // Data (vault/cookies/logs): -Dsafecookie.home wins; then next to the
        // code location if writable; otherwise a per-user folder.
        Path base = null;
        String home = System.getProperty("safecookie.home");
        // The property wins and is made absolute before anything else is tried.
        if (home != null && !home.isBlank()) base = Path.of(home).toAbsolutePath();
        if (base == null) try {
            var src = Path.of(AppPaths.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // When running from classes, the directory itself is used. When running from a jar,
            // its parent is used.
            Path cand = Files.isDirectory(src) ? src : src.getParent();
            // Writability is probed by really writing, since a directory can exist yet be
            // read-only.
            if (cand != null && canWrite(cand.resolve("data"))) base = cand;   // portable mode
        } catch (Exception ignored) {}
        if (base == null) {   // user mode
            var local = System.getenv("LOCALAPPDATA");
            // Uses LOCALAPPDATA when set, otherwise user.home.
            base = (local != null && !local.isBlank() ? Path.of(local) : Path.of(System.getProperty("user.home")))
                    .resolve("SafeCookie");
        }
        BASE = base;
        DATA = BASE.resolve("data");
        JARS = DATA.resolve("cookies"); LOGS = DATA.resolve("logs"); STORE = DATA.resolve("store");
        VAULT_FILE = DATA.resolve("vault.json");
        // Failures are ignored here. Later writes report their own errors through logError or
        // callers.
        for (var d : new Path[] { DATA, JARS, LOGS, STORE })
            try { Files.createDirectories(d); } catch (Exception ignored) {}
    }

    private AppPaths() {}

    private static boolean canWrite(Path dir) {
        // Creates and deletes a one-byte probe file. Any exception counts as not writable.
        try { Files.createDirectories(dir); var t = dir.resolve(".sc_write_test"); Files.write(t, new byte[]{1}); Files.delete(t); return true; }
        catch (Exception e) { return false; }
    }

    /** True when running as a jar under Windows without -Dsafecookie.dev. */
    public static boolean enforcesSecurity() {
        // All three conditions are needed. Setting safecookie.dev to any value turns enforcement
        // off.
        return isWindows() && APP_DIR != null && System.getProperty("safecookie.dev") == null;
    }

    /** icons/ next to the jar; otherwise relative to the working directory. */
    public static Path iconsDir() { return (APP_DIR != null ? APP_DIR : Path.of(System.getProperty("user.dir"))).resolve("icons"); }

    /**
     * Plain substring test on the lower-cased os.name. A missing property gives false.
     */
    public static boolean isWindows() { return System.getProperty("os.name", "").toLowerCase().contains("win"); }

    /** Appends a message and optional stack trace to data/logs/error.log. */
    public static synchronized void logError(String context, Throwable e) {
        try {
            // Second precision, with a space instead of 'T'.
            StringBuilder sb = new StringBuilder("[").append(LocalDateTime.now().withNano(0).toString().replace('T', ' '))
                    .append("] ").append(context).append('\n');
            if (e != null) { var w = new StringWriter(); e.printStackTrace(new PrintWriter(w)); sb.append(w); }
            // Every failure is swallowed, so logging an error never throws.
            Files.writeString(LOGS.resolve("error.log"), sb.append('\n').toString(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {}
    }
}
