package app.safecookie.core;

import java.util.function.IntSupplier;

/**
 * Auto-locks the vault after a period of inactivity.
 *
 * <p>Activity is reported via {@link #touch()}; a daemon thread checks the
 * idle time and runs the lock action.
 */
public final class IdleLock {
    private IdleLock() {}

    private static volatile long last = System.currentTimeMillis();
    private static volatile Thread watcher;

    /** Default idle minutes (0 = never lock). */
    public static final int DEFAULT_MINUTES = 0;

    /** Reset the idle clock (user did something). */
    public static void touch() { last = System.currentTimeMillis(); }

    /** Milliseconds since the last activity. */
    public static long idleMs() { return System.currentTimeMillis() - last; }

    /**
     * Start the watchdog; {@code lockAction} runs on the idle thread when the
     * vault is unlocked and idle exceeds {@code minutesSupplier.getAsInt()} minutes.
     * Idempotent — safe to call more than once.
     */
    public static synchronized void start(IntSupplier minutesSupplier, Runnable lockAction) {
        // A second call is ignored even if it passes a different supplier or action.
        if (watcher != null) return;
        touch();
        Thread t = new Thread(() -> {
            while (true) {
                try { Thread.sleep(5_000); } catch (InterruptedException e) { return; }
                try {
                    // Read on every tick, so a changed setting applies without a restart; zero or
                    // less disables locking.
                    int m = minutesSupplier.getAsInt();
                    if (m <= 0) continue;                                  // never lock
                    if (!Vault.unlocked()) continue;                       // already locked
                    // The long literal keeps this from overflowing int; 15 minutes gives 900000
                    // ms.
                    if (idleMs() <= m * 60_000L) continue;
                    // Resetting before the action makes a failed or skipped lock wait a full
                    // period before retrying.
                    touch();                                               // avoid re-firing
                    lockAction.run();
                } catch (Throwable e) {
                    AppPaths.logError("Idle lock failed", e);
                }
            }
        }, "IdleLock");
        // A daemon thread does not keep the JVM running at exit.
        t.setDaemon(true);
        watcher = t;
        t.start();
    }

}
