/*
 * Runs the start-up checks behind an animated splash and opens the main window only if they pass.
 * run() swaps the frame's content for a Splash, then a daemon thread runs the guard scan and, if
 * that finds nothing, the file integrity scan. The results go back to the event thread, which
 * stops the process, shows the file-check block, or starts the runtime watchdog and calls onReady.
 * blocked(), repair() and the stop dialogs share the static repairing flag, which decides whether
 * closing a dialog halts the process. haltRunning is the watchdog's callback for threats found
 * after start-up.
 */
package app.safecookie.ui;

import app.safecookie.core.AppPaths;
import app.safecookie.core.Guard;
import app.safecookie.core.Integrity;
import app.safecookie.core.Vault;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The one front door. Shows a splash, runs the guard scan + integrity
 * check off the UI thread, and opens the real window unless a check trips.
 */
public final class Startup {
    private Startup() {}

    /** Run the start-up sequence, then call {@code onReady} on the EDT to open the app. */
    public static void run(App app, JFrame frame, Runnable onReady) {
        // When security is not enforced, onReady runs at once on the caller's thread, with no
        // splash and no watchdog.
        if (!AppPaths.enforcesSecurity()) { onReady.run(); return; }   // no lock-down

        final Splash splash = new Splash();
        frame.setContentPane(splash);
        frame.revalidate();
        frame.repaint();

        // The scans run off the event thread so the splash timer can keep painting; results come
        // back only through invokeLater.
        Thread scan = new Thread(() -> {
            String reason = null;
            boolean scanError = false;
            Integrity.Result result = null;
            try {
                // Writes to the volatile Splash.text field, so the next repaint on the event
                // thread shows the new stage.
                splash.text = "Checking security";
                reason = Guard.scan();
                // The integrity scan runs only when the guard scan returns null; a non-null reason
                // skips it.
                if (reason == null) {
                    splash.text = "Verifying files";
                    Integrity.cleanupOld();
                    result = Integrity.scan();
                }
            } catch (Throwable t) {
                AppPaths.logError("Start-up check failed", t);
                scanError = true;
            }
            // Lambdas can only capture effectively final locals, hence these copies.
            final String fReason = reason; final boolean fErr = scanError; final Integrity.Result fResult = result;
            SwingUtilities.invokeLater(() -> {
                splash.stop();
                if (fReason != null) {   // safety threat → hard stop
                    AppPaths.logError("Guard tripped at start: " + fReason, null);
                    stopDialog(frame, "SafeCookie — stopped",
                            "SafeCookie has been stopped.\n\nSomeone is trying to tamper with the "
                          + "program (a debugging / memory-editing tool was detected).\n\n"
                          + "Close that tool and start SafeCookie again.", false).setVisible(true);
                    // halt() ends the JVM without running shutdown hooks, so nothing else runs
                    // after the dialog closes.
                    Runtime.getRuntime().halt(0);
                    return;
                }
                if (fErr) {   // a check that could not run has not passed
                    stopDialog(frame, "SafeCookie — start-up check",
                            "SafeCookie can't start right now.\n\nIts start-up check could not be completed "
                          + "(the details are in the error log). Start SafeCookie again; if this keeps "
                          + "happening, reinstall it.", false).setVisible(true);
                    Runtime.getRuntime().halt(0);
                    return;
                }
                // A null result passes here. Only a result whose clean() is false leads to the
                // blocking screen.
                if (fResult != null && !fResult.clean()) {
                    blocked(app, frame, fResult);
                    return;
                }
                // The watchdog starts only after every check has passed, just before the app
                // opens.
                Guard.startWatchdog(Startup::haltRunning);
                onReady.run();
            });
        }, "StartupCheck");
        // As a daemon, the scan thread does not keep the JVM alive on its own.
        scan.setDaemon(true);
        scan.start();
    }

    /* ---------- blocking screen ---------- */

    private static String names(List<String> files) {
        // Lists at most eight names. With 11 files, eight bullet lines are followed by "… and 3
        // more", and trailing whitespace is stripped.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(8, files.size()); i++) sb.append("  • ").append(files.get(i)).append('\n');
        if (files.size() > 8) sb.append("  … and ").append(files.size() - 8).append(" more");
        return sb.toString().stripTrailing();
    }

    /**
     * Set only by the repair button. The windowClosed listener, blocked() and repair() all read it
     * to choose between halting and repairing.
     */
    static boolean repairing;

    private static Ui.Dlg stopDialog(Window parent, String title, String message, boolean allowRepair) {
        // Height grows 16 px per message line, counting at most 14 lines. A 7-line message gives
        // 300 + 7*16 = 412, and 20 lines cap at 300 + 14*16 = 524.
        Ui.Dlg d = new Ui.Dlg(parent, 520, 300 + Math.min(14, message.split("\n").length) * 16);
        JPanel p = Ui.clear(new BorderLayout(0, 10));
        p.add(Ui.title(title, 19), BorderLayout.NORTH);
        JLabel body = Ui.muted(Ui.wrap(message, 440), 12.5f);
        body.setVerticalAlignment(SwingConstants.TOP);
        p.add(Ui.scroll(body), BorderLayout.CENTER);
        JPanel row = Ui.clear(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        Ui.Btn exit = new Ui.Btn("Exit", Ui.Style.GHOST);
        exit.addActionListener(e -> { d.dispose(); Runtime.getRuntime().halt(0); });
        if (allowRepair) {
            Ui.Btn fix = new Ui.Btn("Repair & restart");
            fix.size(170, 38);
            // repairing is set before dispose() so the windowClosed listener sees it and does not
            // halt.
            fix.addActionListener(e -> { repairing = true; d.dispose(); });
            row.add(fix);
        }
        row.add(exit);
        p.add(row, BorderLayout.SOUTH);
        d.content(p);
        d.addWindowListener(new WindowAdapter() {
            // Every close path, including the window's own close, halts unless the repair button
            // was chosen.
            @Override public void windowClosed(WindowEvent e) { if (!repairing) Runtime.getRuntime().halt(0); }
        });
        return d;
    }

    private static void blocked(App app, JFrame frame, Integrity.Result r) {
        List<String> notes = new ArrayList<>();
        if (!r.extra().isEmpty()) notes.add("Files that don't belong here (delete them):\n" + names(r.extra()));
        if (!r.modified().isEmpty()) notes.add("Files that were changed:\n" + names(r.modified()));
        if (!r.missing().isEmpty()) notes.add("Files that are missing:\n" + names(r.missing()));
        // Unexpected extra files disable repair; only changed or missing files can be repaired.
        boolean repairable = r.extra().isEmpty();     // only modified/missing → can be repaired
        String message = "SafeCookie can't start right now.\n\nThe program folder doesn't match "
                + "the official version. Remove the unexpected files / restore the changed ones "
                + "and open SafeCookie again.\n\n" + String.join("\n\n", notes);
        // Reset before showing the dialog so a value left from an earlier dialog cannot start a
        // repair.
        repairing = false;
        stopDialog(frame, "SafeCookie — file check", message, repairable).setVisible(true);
        // Read as soon as setVisible returns, which means the dialog has already closed.
        if (repairing) repair(frame);
        else Runtime.getRuntime().halt(0);
    }

    /** Download fresh files, then restart. */
    private static void repair(JFrame frame) {
        Ui.Dlg d = new Ui.Dlg(frame, 460, 190);
        Ui.TLabel status = Ui.muted("Repairing files…", 12.5f);
        // One-element arrays let the progress callback and the worker lambda write values the
        // painter and the caller read. A pct of -1 means no progress reported yet.
        final int[] pct = { -1 };
        JComponent bar = new JComponent() {
            { setPreferredSize(new Dimension(10, 8)); }
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = Ui.aa(g);
                g2.setColor(Theme.c("card_hot"));
                g2.fill(new RoundRectangle2D.Double(0, 0, getWidth(), 6, 6, 6));
                g2.setColor(Theme.c("accent"));
                // Unknown progress draws a fixed 30% fill. Otherwise the fill is a share of the
                // width: 50% on a 400 px bar fills 200 px.
                g2.fill(new RoundRectangle2D.Double(0, 0, pct[0] < 0 ? getWidth() * 0.3 : getWidth() * pct[0] / 100.0, 6, 6, 6));
                g2.dispose();
            }
        };
        JPanel p = Ui.clear(new BorderLayout(0, 12));
        p.add(Ui.title("Repairing SafeCookie", 18), BorderLayout.NORTH);
        JPanel body = Ui.clear(new BorderLayout(0, 10));
        body.add(status, BorderLayout.NORTH);
        body.add(bar, BorderLayout.CENTER);
        p.add(body, BorderLayout.CENTER);
        d.content(p);
        final String[] err = { null };
        Thread t = new Thread(() -> {
            try {
                // Each progress report is moved onto the event thread before it touches the label
                // or the bar. An empty message keeps the previous status text.
                Integrity.install("https://downloads.example/down/safecookie/", (percent, message) -> SwingUtilities.invokeLater(() -> {
                    pct[0] = percent;
                    if (!message.isEmpty()) status.setText(message);
                    bar.repaint();
                }));
            } catch (Exception ex) {
                AppPaths.logError("Integrity repair failed", ex);
                // Some exceptions carry no message, so the class's simple name is shown instead.
                err[0] = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
            }
            // The dialog is disposed whether or not install threw, which unblocks setVisible
            // below.
            SwingUtilities.invokeLater(d::dispose);
        }, "Repair");
        t.setDaemon(true); t.start();
        d.addWindowListener(new WindowAdapter() {
            // The close request is ignored so the dialog stays up until the repair thread disposes
            // it.
            @Override public void windowClosing(WindowEvent e) { /* must finish */ }
        });
        d.setVisible(true);     // blocks until the repair thread disposes the dialog
        if (err[0] != null) {
            // Cleared so that closing the failure dialog halts through the windowClosed listener.
            repairing = false;
            stopDialog(frame, "SafeCookie — repair failed", "Couldn't repair the files:\n\n" + err[0], false).setVisible(true);
            Runtime.getRuntime().halt(0);
        } else {
            Integrity.restart();
        }
    }

    /** Runtime guard tripped — lock the vault, hide every window, stop. */
    public static void haltRunning(String reason) {
        // Hard floor: halt after 45 s even if the UI can't show.
        new Timer(true).schedule(new TimerTask() {
            // The timer is a daemon, so it fires only if the halt below has not already ended the
            // process.
            @Override public void run() { Runtime.getRuntime().halt(0); }
        }, 45_000L);
        AppPaths.logError("Guard tripped: " + reason, null);
        // A failure to lock is ignored so hiding the windows and halting still happen.
        try { Vault.lock(); } catch (Throwable ignored) {}
        SwingUtilities.invokeLater(() -> {
            // Hides every open window first so nothing from the app stays on screen behind the
            // stop dialog.
            try { for (Window w : Window.getWindows()) w.setVisible(false); } catch (Throwable ignored) {}
            try {
                stopDialog(null, "SafeCookie — stopped",
                        "SafeCookie has been stopped.\n\nSomeone is trying to tamper with the "
                      + "program (a debugging / memory-editing tool was detected).\n\n"
                      + "Close that tool and start SafeCookie again.", false).setVisible(true);
            } finally {
                // finally makes sure the process halts even if building or showing the dialog
                // throws.
                Runtime.getRuntime().halt(0);
            }
        });
    }

    /* ---------- splash ---------- */

    static final class Splash extends JPanel {
        /**
         * volatile because the scan thread writes it while paintComponent reads it on the event
         * thread.
         */
        volatile String text = "Starting";
        private float phase = 0f;
        private final javax.swing.Timer anim;
        private final long t0 = System.currentTimeMillis();
        static final String NAME = "SafeCookie";

        Splash() {
            setOpaque(true);
            // Ticks about every 16 ms and moves the phase by 0.012, so one sweep of the bar takes
            // about 84 ticks, roughly 1.3 s. The modulo wraps it back to 0.
            anim = new javax.swing.Timer(16, e -> { phase = (phase + 0.012f) % 1f; repaint(); });
            anim.start();
        }

        /**
         * Called from run() on the event thread before any dialog appears, so the animation timer
         * stops firing repaints.
         */
        void stop() { anim.stop(); }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = Ui.aa(g);
            int w = getWidth(), h = getHeight();
            g2.setColor(Theme.c("bg"));
            g2.fillRect(0, 0, w, h);
            int cx = w / 2, cy = h / 2 - 30;

            // typing wordmark — ease in, type letter by letter, calm block cursor
            long t = System.currentTimeMillis() - t0;
            // No letters show for the first 250 ms, then one letter every 110 ms. The ten-letter
            // name is complete at 250 + 10*110 = 1350 ms.
            int reveal = (int) Math.min(NAME.length(), Math.max(0, (t - 250) / 110));
            g2.setFont(Theme.bold(44));
            g2.setColor(Theme.c("txt"));
            FontMetrics wf = g2.getFontMetrics();
            int tx = cx - wf.stringWidth(NAME) / 2, ty = cy + wf.getAscent() / 2 - 4;
            g2.drawString(NAME.substring(0, reveal), tx, ty);
            // The cursor stays solid while typing; after that it shows in alternate 500 ms
            // windows, which makes it blink.
            if (reveal < NAME.length() || (t / 500) % 2 == 0) {
                // The cursor sits 3 px after the revealed prefix, not after the full word, because
                // tx centres the full word.
                int cwx = tx + wf.stringWidth(NAME.substring(0, reveal)) + 3;
                g2.fillRect(cwx, ty - wf.getAscent() + 6, 3, wf.getAscent() - 2);
            }

            // quiet status line
            g2.setFont(Theme.font(12.5f));
            g2.setColor(Theme.c("txt2"));
            FontMetrics sf = g2.getFontMetrics();
            String line = text + "…";
            g2.drawString(line, cx - sf.stringWidth(line) / 2, cy + 60);

            // slim indeterminate bar in the neutral accent
            int bw = 180, bx = cx - bw / 2, by = cy + 78, bh = 4;
            g2.setColor(Theme.c("card_hot"));
            g2.fill(new RoundRectangle2D.Double(bx, by, bw, bh, bh, bh));
            double seg = 70;
            // fx runs from -70 at phase 0, with the segment wholly left of the track, to 180 at
            // phase 1, wholly past its right end. Together with the clip, this makes the segment
            // slide in and out.
            double fx = (bw + seg) * phase - seg;
            g2.setClip(bx, by, bw, bh);
            g2.setColor(Theme.c("accent"));
            g2.fill(new RoundRectangle2D.Double(bx + fx, by, seg, bh, bh, bh));
            g2.dispose();
        }
    }
}
