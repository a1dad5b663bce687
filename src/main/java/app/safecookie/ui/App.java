/*
 * Holds the desktop app's shared runtime state and drives its lifecycle. The first enterShell call
 * starts the background services once, later calls reload settings, and each call builds a fresh
 * Shell inside the single frame. lockNow locks the vault, removes the shell's tray, forces
 * fullscreen and installs Gate's unlock screen, whose success callback calls enterShell again, so
 * the app alternates between the two. Settings live in cfg, a map the bridge holds by reference.
 * saveCfg mutates it in place, while start and enterShell replace it and re-point bridge.cfg. Text
 * copied through copy is tracked, so only a value this class placed on the clipboard is cleared,
 * after 30 seconds or on lock and exit.
 */
package app.safecookie.ui;

import app.safecookie.bridge.CookieBridge;
import app.safecookie.core.ActivityLog;
import app.safecookie.core.AppPaths;
import app.safecookie.core.CookieMgr;
import app.safecookie.core.IdleLock;
import app.safecookie.core.Json;
import app.safecookie.core.Repo;
import app.safecookie.core.Tracking;
import app.safecookie.core.Vault;
import app.safecookie.core.Win;
import app.safecookie.net.Heartbeat;
import app.safecookie.net.Reporter;

import java.awt.GraphicsEnvironment;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public final class App {
  public final ActivityLog log = new ActivityLog();
  public CookieBridge bridge;
  public CookieMgr mgr;
  /**
   * Replaced wholesale by start and by later enterShell calls, and each replacement is also
   * assigned to bridge.cfg so both keep reading the same map.
   */
  public Map<String, Object> cfg = new LinkedHashMap<>();

  public JFrame frame;
  public Shell shell;
  /**
   * started makes service startup in enterShell happen once; wired makes listener registration
   * happen once, so repeated lock and unlock cycles don't register the same listeners again.
   */
  private boolean started, wired;
  private Runnable showFn;

  // clipboard tracking — clear only what we put there
  private volatile String lastSecret;
  /**
   * Daemon timer, so pending clipboard-clear tasks don't keep the JVM running.
   */
  private final java.util.Timer clipTimer = new java.util.Timer("clip", true);

  /**
   * Cached pool of daemon threads, used for startup jobs, unlock, setup and task work; none of
   * them hold up JVM exit.
   */
  public final java.util.concurrent.ExecutorService bg =
      java.util.concurrent.Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "sc-worker");
        t.setDaemon(true);
        return t;
      });

  /**
   * Returns as soon as its three background jobs are submitted or started. The theme is dark
   * unless theme_base is exactly "light", so a missing key also gives dark.
   */
  public void start(int port) {
    cfg = Repo.loadCfg();
    Theme.set(!"light".equals(cfg.get("theme_base")));
    // Only a Boolean TRUE starts the heartbeat; a missing key or any other value stops it.
    if (Boolean.TRUE.equals(cfg.get("heartbeat"))) Heartbeat.start();
    else Heartbeat.stopAndForget();
    bridge = new CookieBridge(port);
    bridge.cfg = cfg;
    bridge.logger = log;
    mgr = new CookieMgr(log, bridge);
    bg.submit(
        () -> {
          try {
            Tracking.ensureSeed(true);
          } catch (Exception e) {
            AppPaths.logError("Blocklist seed failed", e);
          }
        });
    bg.submit(
        () -> {
          try {
            // Runs off the event thread; the Overview refresh is posted back to it and skipped
            // when no shell is installed, for example while locked.
            if (Repo.pwHealthDue(cfg)) {
              Repo.pwHealthRun(cfg);
              SwingUtilities.invokeLater(
                  () -> {
                    if (shell != null) shell.refreshPage("Overview");
                  });
            }
          } catch (Exception e) {
            AppPaths.logError("Password check failed", e);
          }
        });
    // Lives for the whole process: checks whether a blocklist update is due, then sleeps 6 ×
    // 3,600,000 ms = 21,600,000 ms (six hours). Auto-update counts as enabled unless the setting
    // is explicitly Boolean false, so a missing key means on.
    Thread auto =
        new Thread(
            () -> {
              while (true) {
                try {
                  if (Tracking.updateDue()
                      && !Boolean.FALSE.equals(Tracking.settings(cfg).get("auto_update"))) {
                    Tracking.update();
                    // Tells the bridge the lists changed, and only after an update actually ran.
                    bridge.tpChanged();
                  }
                } catch (Exception e) {
                  AppPaths.logError("Blocklist auto-update failed", e);
                }
                try {
                  Thread.sleep(6L * 3_600_000L);
                } catch (InterruptedException e) {
                  // An interrupt during the sleep is the only way this loop ends.
                  return;
                }
              }
            },
            "TpAutoUpdate");
    auto.setDaemon(true);
    auto.start();
  }

  /**
   * The extended state saved on entering fullscreen and restored on leaving it.
   */
  private int normalState = JFrame.NORMAL;

  /**
   * Skipped in fullscreen because the undecorated frame has no title bar. The native window is
   * found by title, and 0 means not found. Colours go out as 24-bit RGB with alpha masked off,
   * e.g. 0xFF1E1E1E becomes 0x1E1E1E.
   */
  public void themeTitleBar() {
    if (frame == null || !frame.isDisplayable() || isFull) return;
    long hwnd = Win.findWindow(frame.getTitle());
    if (hwnd == 0) return;
    Win.setTitleBar(
        hwnd,
        Theme.isDark(),
        Theme.c("bg").getRGB() & 0xFFFFFF,
        Theme.c("txt").getRGB() & 0xFFFFFF,
        Theme.c("border").getRGB() & 0xFFFFFF);
  }

  /**
   * wantFull is the requested mode and isFull the one applied; they can differ while the frame is
   * hidden until syncFullscreen reconciles them.
   */
  private boolean wantFull, isFull;
  private java.awt.Rectangle normalBounds;

  /**
   * While the frame is hidden this only records the request; a later syncFullscreen call applies
   * it.
   */
  public void setFullscreen(boolean full) {
    wantFull = full;
    if (frame.isVisible()) syncFullscreen();
  }

  public void syncFullscreen() {
    if (wantFull == isFull) return;
    boolean vis = frame.isVisible();
    if (wantFull) {
      // Saved only on the way into fullscreen, so leaving restores the last windowed size and
      // state.
      normalBounds = frame.getBounds();
      normalState = frame.getExtendedState();
    }
    // Bounds of the screen the frame is on, falling back to the default screen when the frame has
    // no configuration yet.
    java.awt.Rectangle target =
        frame.getGraphicsConfiguration() != null
            ? frame.getGraphicsConfiguration().getBounds()
            : GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice()
                .getDefaultConfiguration()
                .getBounds();
    // Decoration can't be changed while the frame is displayable, so it is disposed first and
    // shown again below if it was visible.
    frame.dispose();
    frame.setUndecorated(wantFull);
    isFull = wantFull;
    if (wantFull) {
      // Reset to NORMAL so the explicit screen-sized bounds apply rather than a maximized state.
      frame.setExtendedState(JFrame.NORMAL);
      frame.setBounds(target);
    } else {
      if (normalBounds != null) frame.setBounds(normalBounds);
      frame.setExtendedState(normalState);
    }
    if (vis) {
      frame.setVisible(true);
      frame.toFront();
      frame.requestFocus();
    }
    // Deferred so the native title bar exists again before it is recoloured.
    if (!wantFull) SwingUtilities.invokeLater(this::themeTitleBar);
  }

  public int autolockMinutes() {
    // A missing autolock_min uses IdleLock.DEFAULT_MINUTES, which is also passed as Json.lng's
    // fallback; the long result is narrowed to int.
    return (int) Json.lng(cfg.getOrDefault("autolock_min", IdleLock.DEFAULT_MINUTES), IdleLock.DEFAULT_MINUTES);
  }

  public void enterShell(Runnable showFn) {
    this.showFn = showFn;
    setFullscreen(false);
    if (!started) {
      start(CookieBridge.PORT);
      started = true;
      // Needs bridge.tpEvents, so it must run after start has created the bridge.
      Reporter.start(bridge.tpEvents);
    } else {
      cfg = Repo.loadCfg();
      bridge.cfg = cfg;
    }
    // Resets idle time so a session that was just entered isn't locked at once on stale
    // inactivity.
    IdleLock.touch();
    Shell shell = new Shell(this);
    frame.setContentPane(shell);
    frame.revalidate();
    frame.repaint();
    shell.applyCaptureProtection();
    shell.installTray(showFn);

    if (!wired) {
      wired = true;
      // Registered once, so these closures keep the showFn passed on the first call.
      bridge.onShow = () -> SwingUtilities.invokeLater(showFn);
      Tracking.onChange(
          () -> {
            if (this.shell != null) this.shell.syncTray();
          });
      // The minutes are read through a supplier on each check, so a changed autolock_min needs no
      // re-registration; the lock itself runs on the event thread.
      IdleLock.start(this::autolockMinutes, () -> SwingUtilities.invokeLater(this::lockNow));
      // Keyboard and mouse input in any of the app's windows counts as activity.
      java.awt.Toolkit.getDefaultToolkit()
          .addAWTEventListener(
              e -> IdleLock.touch(),
              java.awt.AWTEvent.KEY_EVENT_MASK
                  | java.awt.AWTEvent.MOUSE_EVENT_MASK
                  | java.awt.AWTEvent.MOUSE_WHEEL_EVENT_MASK);
      frame.addWindowListener(
          new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
              // With a tray, closing only hides the window and locks when lock_on_hide is Boolean
              // true; without one, closing locks and exits.
              if (App.this.shell != null && App.this.shell.hasTray()) {
                frame.setVisible(false);
                if (Boolean.TRUE.equals(cfg.get("lock_on_hide"))) lockNow();
              } else lockAndExit();
            }
          });
    }
  }

  public void lockNow() {
    // Returns at once when already locked, so repeated idle or hide triggers do nothing.
    if (!Vault.unlocked()) return;
    // The clipboard is cleared before the vault locks, and the tray goes away with the shell.
    clearClipboardIfOurs();
    Vault.lock();
    if (shell != null) {
      shell.removeTray();
      shell = null;
    }
    setFullscreen(true);
    // The unlock screen's success callback re-enters the shell with the stored showFn.
    frame.setContentPane(Gate.unlock(this, () -> enterShell(showFn)));
    frame.revalidate();
    frame.repaint();
  }

  // ── Clipboard ──────────────────────────────────────────────────────────
  public void copy(String text, java.awt.Component near, String label) {
    // Records the text as lastSecret. The timer task clears only if lastSecret still equals this
    // text after 30,000 ms. Copying A and then B 10 s later makes A's task a no-op, and B's clears
    // 30 s after B.
    java.awt.Toolkit.getDefaultToolkit()
        .getSystemClipboard()
        .setContents(new StringSelection(text), null);
    lastSecret = text;
    clipTimer.schedule(
        new TimerTask() {
          @Override
          public void run() {
            if (text.equals(lastSecret)) clearClipboardIfOurs();
          }
        },
        30_000);
    Ui.toast(near, label + "  ·  clears in 30 s", true);
  }

  private void clearClipboardIfOurs() {
    // lastSecret is taken and nulled first, so a timer task that fires afterwards finds nothing to
    // clear.
    String mine = lastSecret;
    lastSecret = null;
    if (mine == null) return;
    try {
      java.awt.datatransfer.Clipboard cb =
          java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
      // Empties the clipboard only if it still holds exactly our string, leaving anything the user
      // copied since; clipboard errors are ignored.
      if (cb.isDataFlavorAvailable(java.awt.datatransfer.DataFlavor.stringFlavor)
          && mine.equals(cb.getData(java.awt.datatransfer.DataFlavor.stringFlavor)))
        cb.setContents(new StringSelection(""), null);
    } catch (Exception ignored) {
    }
  }

  // ── Worker ─────────────────────────────────────────────────────────────
  public void task(
      java.awt.Component near, String busyMsg, Supplier<String[]> work, Runnable onDone) {
    // work returns a two-element array: index 0 is "1" for success and index 1 is the toast
    // message, both read on the event thread. If work throws, the Future from submit keeps the
    // exception and neither the toast nor onDone runs.
    if (busyMsg != null) Ui.toast(near, busyMsg, true);
    bg.submit(
        () -> {
          String[] result = work.get();
          SwingUtilities.invokeLater(
              () -> {
                Ui.toast(near, result[1], "1".equals(result[0]));
                if (onDone != null) onDone.run();
              });
        });
  }

  public void saveCfg(String key, Object value) {
    // Memory is updated first and only this key is written out; if the write fails it is logged
    // and the in-memory value stays.
    cfg.put(key, value);
    try {
      Repo.saveCfg(Json.obj(key, value));
    } catch (Exception e) {
      AppPaths.logError("Couldn't save a setting", e);
    }
  }

  public void toast(java.awt.Component near, String text, boolean ok) {
    Ui.toast(near, text, ok);
  }

  public void lockAndExit() {
    clearClipboardIfOurs();
    // A failed lock is ignored, so the exit always happens.
    try {
      Vault.lock();
    } catch (Exception ignored) {
    }
    System.exit(0);
  }
}
