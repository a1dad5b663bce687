/*
 * Tests Guard's detection of debuggers and listed tools. One test reads an agent option straight
 * from a list of arguments. It then starts a child JVM with a debug-wire agent attached, which
 * runs this class's main and prints Guard.scan's result. The other test runs a copy of a plain
 * sleep binary under a name from the guard's list, and expects both scan and the watchdog to
 * report it.
 */
package app.safecookie.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuardTest {

    static final String HOME;

    static {
        try {
            HOME = Files.createTempDirectory("sc-guard").toString();
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("safecookie.home", HOME);
    }

    /** Run in a child JVM that has a debugger agent: prints what the guard finds there. */
    public static void main(String[] args) {
        System.out.println("scan=" + Guard.scan());
    }

    private static String codeSource(Class<?> c) throws Exception {
        return Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }

    @Test
    void namesAnInjectedDebuggerAgent() throws Exception {
        // a legacy native agent that is not the debug wire protocol
        assertEquals("-Xrunscx", Hardening.injectedAgent(Map.of(), List.of("-Xmx64m", "-Xrunscx")));
        // The child gets the same home and a classpath built from where Guard and this test were
        // loaded, so it can run main. address port 0 lets the agent pick its own port, and
        // suspend=n keeps it from waiting for a debugger.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:0",
                "-Dsafecookie.home=" + HOME,
                "-cp", codeSource(Guard.class) + File.pathSeparator + codeSource(GuardTest.class),
                GuardTest.class.getName()).redirectErrorStream(true).start();
        // Output is read to the end of the stream before the wait, so a full pipe cannot stall the
        // child.
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertTrue(out.contains("scan=injected agent: -agentlib:jdwp"), out);
    }

    @Test
    void namesARunningToolOnItsListAndTripsTheWatchdogOnce(@TempDir Path tmp) throws Exception {
        assertNull(Guard.scan());   // nothing attached, nothing from the list running
        Path tool = tmp.resolve("x64dbg.exe");
        Files.copy(Path.of("/bin/sleep"), tool);
        tool.toFile().setExecutable(true);
        Process p = new ProcessBuilder(tool.toString(), "30").start();
        try {
            String reason = Guard.scan();
            assertTrue(reason != null && reason.startsWith("running: x64dbg (pid " + p.pid() + ")"), reason);
            List<String> trips = new CopyOnWriteArrayList<>();
            Guard.startWatchdog(trips::add);
            // After sleeping two watch periods plus 500 ms, the test expects exactly one entry: a
            // finding that persists is reported once, not on every check.
            Thread.sleep(2 * Guard.WATCH_MS + 500);
            assertEquals(List.of(reason), trips);
        } finally {
            p.destroy();
        }
    }
}
