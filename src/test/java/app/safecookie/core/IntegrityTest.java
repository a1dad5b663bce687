/*
 * Tests Integrity's check and repair of a program folder against a list of SHA-256 hashes. Before
 * all tests, a downloads tree holding the official files is served by VendorServer, and the
 * safecookie.server property sends Net's requests there, so DOWNLOADS resolves locally. Each test
 * builds its own folder with programFolder, alters files, and checks what scan reports and what
 * install fetches. One run goes through a class loader that sees only the program's classes. The
 * last test covers the relaunch command used after an update.
 */
package app.safecookie.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.safecookie.stubs.VendorServer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IntegrityTest {

    static {
        try {
            System.setProperty("safecookie.home", Files.createTempDirectory("sc-integrity").toString());
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Where Startup asks for the repair files; Net sends it to the vendor-server stand-in. */
    static final String DOWNLOADS = "https://downloads.example/down/safecookie/";
    /**
     * BC and JU are the real Bouncy Castle provider and JUnit jars, copied into lib/ under their
     * own file names, so the listed hashes are those of real jar files.
     */
    static final String BC = "lib/" + jarOf(org.bouncycastle.jce.provider.BouncyCastleProvider.class).getFileName();
    static final String JU = "lib/" + jarOf(Test.class).getFileName();

    static HttpServer server;
    static Path served;

    private static Path jarOf(Class<?> c) {
        try {
            return Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256(Path f) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f)));
    }

    /**
     * A program folder as the package ships it (the jar, lib/ with the dependencies) plus the
     * user's data/; returns the official list in the build's format.
     */
    private static String programFolder(Path dir) throws Exception {
        Files.createDirectories(dir.resolve("lib"));
        Files.createDirectories(dir.resolve("data"));
        Files.writeString(dir.resolve("safecookie.jar"), "the jar holding the list");
        Files.writeString(dir.resolve("data/vault.json"), "{}");
        Files.copy(jarOf(org.bouncycastle.jce.provider.BouncyCastleProvider.class), dir.resolve(BC));
        Files.copy(jarOf(Test.class), dir.resolve(JU));
        // Each list line is the hex hash, two spaces, then the path relative to the folder. Only
        // the two lib/ jars are listed, so safecookie.jar and data/ are not part of it.
        return sha256(dir.resolve(BC)) + "  " + BC + "\n" + sha256(dir.resolve(JU)) + "  " + JU + "\n";
    }

    @BeforeAll
    static void serveDownloads(@TempDir Path dir) throws Exception {
        served = dir;
        programFolder(served.resolve("down/safecookie"));
        server = VendorServer.start(0, served, served.resolve("posts.log"));
        // Net.target puts this origin in front of each request's path, so DOWNLOADS resolves to
        // served/down/safecookie/ on this server.
        System.setProperty("safecookie.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void scanFindsNothingOnTheShippedFolderThenExtraChangedAndMissingFiles(@TempDir Path dir) throws Exception {
        String list = programFolder(dir);
        assertTrue(Integrity.scan(dir, "safecookie.jar", list).clean());   // the jar and data/ are not counted

        // One file is added under lib/, one listed file is changed by an appended byte and one is
        // deleted. scan sorts them into extra, modified and missing respectively.
        Files.writeString(dir.resolve("lib/agent.jar"), "extra");
        Files.writeString(dir.resolve(BC), "x", StandardOpenOption.APPEND);
        Files.delete(dir.resolve(JU));
        Integrity.Result r = Integrity.scan(dir, "safecookie.jar", list);
        assertFalse(r.clean());
        assertEquals(List.of("lib/agent.jar"), r.extra());
        assertEquals(List.of(BC), r.modified());
        assertEquals(List.of(JU), r.missing());
    }

    @Test
    void installFetchesChangedAndMissingFilesAndRefusesOneThatDoesNotMatch(@TempDir Path dir) throws Exception {
        String list = programFolder(dir);
        Files.writeString(dir.resolve(BC), "x", StandardOpenOption.APPEND);
        Files.delete(dir.resolve(JU));
        List<Integer> percents = new ArrayList<>();
        // The progress callback receives percentages, and the last one reported must be 100.
        Integrity.install(dir, "safecookie.jar", list, DOWNLOADS, (pct, msg) -> percents.add(pct));
        assertEquals(100, percents.getLast());
        // As at the next start: the old copy goes, and the folder matches the list again.
        assertEquals(List.of(BC + ".old"), Integrity.scan(dir, "safecookie.jar", list).extra());
        // cleanupOld removes the .old copy that install left beside the file it replaced.
        Integrity.cleanupOld(dir);
        assertTrue(Integrity.scan(dir, "safecookie.jar", list).clean());

        Files.writeString(dir.resolve(BC), "x", StandardOpenOption.APPEND);
        // Overwriting the served copy makes its hash differ from the list, so install must refuse
        // it.
        Files.writeString(served.resolve("down/safecookie/" + BC), "not the official file");
        IOException e = assertThrows(IOException.class,
                () -> Integrity.install(dir, "safecookie.jar", list, DOWNLOADS, (pct, msg) -> {}));
        assertTrue(e.getMessage().contains("does not match"), e.getMessage());
        Integrity.Result r = Integrity.scan(dir, "safecookie.jar", list);
        assertEquals(List.of(BC), r.modified());   // left as it was, nothing swapped in
        // No .old copy is left either, so the refused download never started a swap.
        assertEquals(List.of(), r.extra());
    }

    @Test
    void scanAndInstallRepairTheBouncyCastleJarWithoutLoadingIt(@TempDir Path dir) throws Exception {
        String list = programFolder(dir);
        Files.delete(dir.resolve(BC));
        Path official = served.resolve("down/safecookie/" + BC);   // the refusal test may have spoilt it
        Files.copy(jarOf(org.bouncycastle.jce.provider.BouncyCastleProvider.class), official, StandardCopyOption.REPLACE_EXISTING);
        // The program's classes alone, as when lib/ lacks the jar: nothing from lib/ can be loaded.
        try (URLClassLoader alone = new URLClassLoader(new URL[] {jarOf(Integrity.class).toUri().toURL()},
                ClassLoader.getPlatformClassLoader())) {
            Class<?> c = alone.loadClass(Integrity.class.getName());
            Method scan = c.getDeclaredMethod("scan", Path.class, String.class, String.class);
            Method install = c.getDeclaredMethod("install", Path.class, String.class, String.class, String.class,
                    BiConsumer.class);
            scan.setAccessible(true);
            install.setAccessible(true);
            Object r = scan.invoke(null, dir, "safecookie.jar", list);
            assertEquals(List.of(BC), r.getClass().getMethod("missing").invoke(r));
            install.invoke(null, dir, "safecookie.jar", list, DOWNLOADS, (BiConsumer<Integer, String>) (pct, msg) -> {});
        }
        // Checked through the normally loaded class, the folder is whole again after the isolated
        // install.
        assertTrue(Integrity.scan(dir, "safecookie.jar", list).clean());
    }

    @Test
    void restartRelaunchesTheJarHardenedWithAfterUpdate() {
        // This jar path need not exist, since restartCommand only builds the command list.
        Path jar = Path.of("/opt/safecookie/safecookie.jar");
        List<String> cmd = Integrity.restartCommand(jar);
        assertEquals(Path.of(System.getProperty("java.home"), "bin", "java").toString(), cmd.getFirst());
        assertTrue(cmd.contains("-Dsafecookie.hardened=1"));
        assertEquals(List.of("-jar", jar.toString(), "--after-update"), cmd.subList(cmd.size() - 3, cmd.size()));
    }
}
