package app.safecookie.core;

import java.nio.file.Path;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Looks for a debugging or memory-editing tool: a Java agent, debugger or JMX hook in this
 * process, or a running process of a known debugger / memory editor.
 */
public final class Guard {

    private Guard() {}

    /** Executable names of known debuggers and memory editors, lower case, without ".exe". */
    static final Set<String> TOOLS = Set.of(
            "cheatengine", "cheatengine-x86_64", "cheatengine-i386", "x64dbg", "x32dbg", "ollydbg",
            "windbg", "ida", "ida64", "dnspy", "processhacker", "jdb", "gdb");

    static final long WATCH_MS = 3000;

    /** A reason when such a tool is attached or running, else null. */
    public static String scan() {
        String agent = Hardening.injectedAgent();
        if (agent != null) return "injected agent: " + agent;
        for (ProcessHandle p : (Iterable<ProcessHandle>) ProcessHandle.allProcesses()::iterator) {
            // Processes this user may not inspect give no command and are passed over.
            String cmd = p.info().command().orElse(null);
            if (cmd == null) continue;
            String name = Path.of(cmd).getFileName().toString().toLowerCase();
            if (name.endsWith(".exe")) name = name.substring(0, name.length() - 4);
            if (TOOLS.contains(name)) return "running: " + name + " (pid " + p.pid() + ")";
        }
        return null;
    }

    /** Repeats the scan every few seconds on a daemon thread; calls onTrip once with the reason. */
    public static void startWatchdog(Consumer<String> onTrip) {
        Thread t = new Thread(() -> {
            while (true) {
                try { Thread.sleep(WATCH_MS); } catch (InterruptedException e) { return; }
                String reason = scan();
                if (reason != null) { onTrip.accept(reason); return; }
            }
        }, "GuardWatchdog");
        t.setDaemon(true);
        t.start();
    }
}
