package app.safecookie.core;

import app.safecookie.net.Net;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

/**
 * File-integrity check of the program folder against the official list the build puts inside
 * the jar (/files.sha256: one "sha256  relative/path" line per file shipped beside the jar).
 * The jar holds the list and is not on it; data/ is the user's and is left aside.
 */
public final class Integrity {

    private Integrity() {}

    public record Result(boolean clean, List<String> extra, List<String> modified, List<String> missing) {}

    static final String LIST = "/files.sha256";

    /** Compares {@link AppPaths#APP_DIR} with the official list. */
    public static Result scan() throws IOException {
        return scan(AppPaths.APP_DIR, jar().getFileName().toString(), official());
    }

    static Result scan(Path dir, String jar, String list) throws IOException {
        Map<String, String> want = parse(list);
        List<String> extra = new ArrayList<>(), modified = new ArrayList<>(), missing = new ArrayList<>();
        TreeSet<String> have = new TreeSet<>();
        try (Stream<Path> s = Files.walk(dir)) {
            s.filter(Files::isRegularFile).forEach(f -> have.add(dir.relativize(f).toString().replace('\\', '/')));
        }
        for (String f : have) {
            if (f.equals(jar) || f.startsWith("data/")) continue;
            if (!want.containsKey(f)) extra.add(f);
            else if (!sha256Hex(Files.readAllBytes(dir.resolve(f))).equalsIgnoreCase(want.get(f))) modified.add(f);
        }
        for (String f : new TreeSet<>(want.keySet())) if (!have.contains(f)) missing.add(f);
        return new Result(extra.isEmpty() && modified.isEmpty() && missing.isEmpty(), extra, modified, missing);
    }

    /** Removes what an earlier repair left behind: the name.old copies, a name.new not swapped in. */
    public static void cleanupOld() throws IOException {
        cleanupOld(AppPaths.APP_DIR);
    }

    static void cleanupOld(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path f : s.filter(p -> p.getFileName().toString().matches(".*\\.(old|new)")).toList())
                if (!dir.relativize(f).startsWith("data")) Files.deleteIfExists(f);
        }
    }

    /**
     * Downloads every missing or changed file from baseUrl + its path, checks each against the
     * list before anything is replaced, then swaps them in; the file each one replaces is kept
     * as name.old until {@link #cleanupOld}. progress gets (percent or -1, message or "").
     */
    public static void install(String baseUrl, BiConsumer<Integer, String> progress) throws IOException {
        install(AppPaths.APP_DIR, jar().getFileName().toString(), official(), baseUrl, progress);
    }

    static void install(Path dir, String jar, String list, String baseUrl, BiConsumer<Integer, String> progress)
            throws IOException {
        progress.accept(-1, "Checking files…");
        Map<String, String> want = parse(list);
        Result r = scan(dir, jar, list);
        List<String> todo = new ArrayList<>(r.modified());
        todo.addAll(r.missing());
        Map<String, byte[]> got = new LinkedHashMap<>();
        for (String f : todo) {
            progress.accept(got.size() * 90 / todo.size(), "Downloading " + f);
            byte[] b = Net.get(baseUrl + f, 60, 64 << 20);
            if (!sha256Hex(b).equalsIgnoreCase(want.get(f)))
                throw new IOException("The download of " + f + " does not match the official file.");
            got.put(f, b);
        }
        progress.accept(90, "Replacing files…");
        for (var e : got.entrySet()) {
            Path f = dir.resolve(e.getKey());
            Path fresh = f.resolveSibling(f.getFileName() + ".new");
            Files.createDirectories(f.getParent());
            Files.write(fresh, e.getValue());
            if (Files.exists(f))
                Files.move(f, f.resolveSibling(f.getFileName() + ".old"), StandardCopyOption.REPLACE_EXISTING);
            Files.move(fresh, f);
        }
        progress.accept(100, "Files repaired.");
    }

    /** Starts the program again with --after-update and ends this one. */
    public static void restart() {
        try {
            new ProcessBuilder(restartCommand(jar())).directory(AppPaths.APP_DIR.toFile()).inheritIO().start();
        } catch (Exception e) {
            AppPaths.logError("Restart after repair failed", e);
        }
        Runtime.getRuntime().halt(0);
    }

    /** The hardened relaunch command with --after-update as the program's argument. */
    static List<String> restartCommand(Path jar) {
        String javaExe = Path.of(System.getProperty("java.home"), "bin",
                AppPaths.isWindows() ? "javaw.exe" : "java").toString();
        return Hardening.relaunchCommand(javaExe, jar, new String[]{"--after-update"},
                ManagementFactory.getRuntimeMXBean().getInputArguments());
    }

    private static Path jar() throws IOException {
        try {
            return Path.of(Integrity.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            throw new IOException("Can't locate the program's jar", e);
        }
    }

    private static String official() throws IOException {
        try (InputStream in = Integrity.class.getResourceAsStream(LIST)) {
            if (in == null) throw new IOException("The official file list is missing from the jar.");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** SHA-256 in hex with the JDK alone: Crypto needs BouncyCastle from lib/, which this check may have to repair. */
    private static String sha256Hex(byte[] data) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static Map<String, String> parse(String list) {
        Map<String, String> m = new HashMap<>();
        for (String line : list.split("\\R")) {
            String[] p = line.trim().split("\\s+", 2);
            if (p.length == 2) m.put(p[1], p[0]);
        }
        return m;
    }
}
