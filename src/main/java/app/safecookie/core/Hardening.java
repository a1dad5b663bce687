package app.safecookie.core;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Runtime hardening applied by relaunching ourselves once with extra JVM flags:
 * disable attach, drop perf counters, no heap dumps. Only applies when
 * {@link AppPaths#APP_DIR} is known.
 */
public final class Hardening {

    private Hardening() {}

    static final List<String> FLAGS = List.of(
            "-XX:+DisableAttachMechanism",
            "-XX:-UsePerfData",
            "-XX:-HeapDumpOnOutOfMemoryError",
            "-XX:+ExitOnOutOfMemoryError",
            "-Xshare:auto",
            "-Dsafecookie.hardened=1",
            "--enable-native-access=ALL-UNNAMED");

    public static boolean isHardened() { return "1".equals(System.getProperty("safecookie.hardened")); }

    /** Pure: build the child command. -Xmx/-Xms/-Xss of the current JVM are preserved. */
    static List<String> relaunchCommand(String javaExe, Path jar, String[] appArgs, List<String> jvmArgs) {
        List<String> cmd = new ArrayList<>();
        cmd.add(javaExe);
        for (String a : jvmArgs) {
            // Only heap and stack sizing is carried over; every other flag of this JVM, agent
            // options included, is left out of the child.
            if (a.startsWith("-Xmx") || a.startsWith("-Xms") || a.startsWith("-Xss")) cmd.add(a);
        }
        cmd.addAll(FLAGS);
        cmd.add("-jar");
        cmd.add(jar.toString());
        cmd.addAll(Arrays.asList(appArgs));
        return cmd;
    }

    /** Re-exec the jar with the hardening flags. Returns true if launched, and
     *  the caller should exit this (un-hardened) instance. False → keep running. */
    public static boolean relaunchIfNeeded(String[] args) {
        // The child gets -Dsafecookie.hardened=1 from FLAGS, so isHardened() is true there and it
        // never relaunches again.
        if (AppPaths.APP_DIR == null || isHardened() || System.getProperty("safecookie.nohardening") != null)
            return false;
        try {
            Path jar = Path.of(Hardening.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            String javaExe = Path.of(System.getProperty("java.home"), "bin",
                    AppPaths.isWindows() ? "javaw.exe" : "java").toString();
            List<String> cmd = relaunchCommand(javaExe, jar, args,
                    ManagementFactory.getRuntimeMXBean().getInputArguments());
            // start() does not wait for the child, so a child that dies right after launch still
            // yields true.
            new ProcessBuilder(cmd).directory(AppPaths.APP_DIR.toFile()).inheritIO().start();
            return true;
        } catch (Exception e) {
            AppPaths.logError("Hardened relaunch failed — continuing without it", e);
            return false;
        }
    }

    // ---- Process protection ---------------------------------------------------
    // On by default; switched off by a plain marker file in the data folder.

    private static final Path NO_PROTECT = AppPaths.DATA.resolve(".noprotect");

    /** True unless disabled (.noprotect marker or -Dsafecookie.noprotect flag). */
    public static boolean processProtectionEnabled() {
        // Either switch disables protection; the property cannot turn it back on while the marker
        // file exists.
        return !Files.exists(NO_PROTECT)
                && System.getProperty("safecookie.noprotect") == null;
    }

    /** Persist the user's choice. */
    public static void setProcessProtection(boolean enabled) {
        try {
            // Only the marker's existence is checked, so its content does not matter.
            if (enabled) Files.deleteIfExists(NO_PROTECT);
            else Files.writeString(NO_PROTECT, "off");
        } catch (Exception e) {
            AppPaths.logError("Couldn't save the protection setting", e);
        }
    }

    /** Apply process protection if the user hasn't disabled it. */
    public static boolean protectProcess() {
        // Win.protectProcess() runs only when both earlier checks pass.
        return AppPaths.enforcesSecurity() && processProtectionEnabled() && Win.protectProcess();
    }

    /** If a JVM agent / debugger / JMX hook is injected into this process,
     *  return the arg or env var naming it; else null. */
    public static String injectedAgent() {
        return injectedAgent(System.getenv(),
                ManagementFactory.getRuntimeMXBean().getInputArguments());
    }

    /** Pure core of {@link #injectedAgent}. */
    static String injectedAgent(Map<String, String> env, List<String> jvmArgs) {
        // Env vars the JVM merges into every launch.
        for (String k : new String[]{"JAVA_TOOL_OPTIONS", "_JAVA_OPTIONS", "JDK_JAVA_OPTIONS"}) {
            // The variable's name is returned, not its value.
            var v = env.get(k);
            if (v == null) continue;
            // Lowercasing lets -Xrun and -Xdebug match. Env values hold many options, so any
            // position counts; each JVM arg stands alone, so most checks there only look at the
            // start.
            String lv = v.toLowerCase();
            if (lv.contains("-javaagent") || lv.contains("-agentlib") || lv.contains("-agentpath")
                    || lv.contains("jdwp") || lv.contains("-xrun") || lv.contains("-xdebug")
                    || lv.contains("jmxremote")) return k;
        }
        // The live JVM's own flags.
        for (String a : jvmArgs) {
            String la = a.toLowerCase();
            if (la.startsWith("-javaagent") || la.startsWith("-agentpath") || la.startsWith("-agentlib")
                    || la.contains("jdwp") || la.contains("jmxremote") || la.startsWith("-xdebug")
                    || la.startsWith("-xrun")) return a;
        }
        // Null means no agent, debugger or JMX option was found.
        return null;
    }

}
