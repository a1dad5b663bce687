/*
 * Starts the application as a single instance. `main` may hand over to a hardened relaunch and
 * halt. Otherwise it waits after an update for the old instance to release the bridge port, and
 * exits if a live instance answers a show request. Only then does it build the window on the Swing
 * event thread. `launch` shows the frame at once and passes `start` to `Startup.run`. `start` puts
 * up either the setup-then-recovery screens or the unlock screen, and both end in `enterShell`.
 */
package app.safecookie.ui;

import app.safecookie.core.AppPaths;
import app.safecookie.core.Hardening;
import app.safecookie.core.Vault;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Entry point. Relaunches with process hardening when needed, hands off
 * to an already running instance, and otherwise opens the main window.
 */
public final class Main {
	private Main() {
	}

	/**
	 * Returns true only for a 200 reply whose body contains "SafeCookie". Another program on the
	 * port, a refusal or a timeout (600 ms connect, 900 ms request) all count as not running. The
	 * POST itself is what asks the running instance to show its window.
	 */
	private static boolean alreadyRunning() {
		try {
			HttpResponse<String> r = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(600)).build()
					.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + AppPaths.BRIDGE_PORT + "/show"))
							.timeout(Duration.ofMillis(900))
							.POST(HttpRequest.BodyPublishers.ofString("{}"))
							.header("Content-Type", "application/json").build(),
							HttpResponse.BodyHandlers.ofString());
			return r.statusCode() == 200 && r.body().contains("SafeCookie");
		} catch (Exception e) {
			return false; // not running, or stopped answering: start fresh
		}
	}

	/**
	 * Polls the port about every 300 ms for up to 15 s; a refused connection means it is free. If
	 * the deadline passes or the thread is interrupted, startup simply continues.
	 */
	private static void waitForOldInstance() {
		long deadline = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < deadline) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress("127.0.0.1", AppPaths.BRIDGE_PORT), 300);
			} catch (Exception gone) {
				return; // old instance has freed its port
			}
			try {
				Thread.sleep(300);
			} catch (InterruptedException ie) {
				return;
			}
		}
	}

	public static void main(String[] args) {
		// A true result means another process continues the work. The 400 ms pause comes before
		// `halt`, which ends this process without running shutdown hooks.
		if (Hardening.relaunchIfNeeded(args)) {
			try {
				Thread.sleep(400);
			} catch (InterruptedException ignored) {
			}
			Runtime.getRuntime().halt(0);
		}
		Hardening.protectProcess();
		if (Arrays.asList(args).contains("--after-update")) {
			waitForOldInstance();
		}
		if (alreadyRunning()) {
			return; // the running instance was asked to show its window; exit quietly
		}
		// These must be set before any Swing component is created for the font smoothing to take
		// effect.
		System.setProperty("awt.useSystemAAFontSettings", "on");
		System.setProperty("swing.aatext", "true");
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> AppPaths.logError("Unhandled error in " + t.getName(), e));
		SwingUtilities.invokeLater(Main::launch);
	}

	private static void launch() {
		App app = new App();
		JFrame frame = new JFrame("SafeCookie");
		app.frame = frame;
		// Closing never disposes the frame by default. The listener below exits only while the
		// vault is locked; when unlocked, it ignores the close.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.setMinimumSize(new Dimension(980, 640));
		frame.setSize(1220, 780);
		frame.setLocationRelativeTo(null);
		frame.getContentPane().setBackground(Theme.c("bg"));
		// If the icon cannot be built, the window keeps the platform's default icon.
		try {
			frame.setIconImage(Logos.windowIcon(64));
		} catch (Exception ignored) {
		}
		Theme.onChange(() -> {
			frame.getContentPane().setBackground(Theme.c("bg"));
			frame.repaint();
			app.themeTitleBar();
		});

		// Syncs fullscreen before showing; `NORMAL` restores a minimised window before raising it.
		Runnable show = () -> {
			app.syncFullscreen();
			frame.setVisible(true);
			frame.setState(Frame.NORMAL);
			frame.toFront();
		};
		Runnable enterShell = () -> app.enterShell(show);
		// With no vault, the setup screen's secret is handed to the recovery screen, which then
		// enters the shell. An existing vault goes straight to unlock.
		Runnable start = () -> {
			app.setFullscreen(true); // the gate is shown fullscreen
			if (!Vault.exists()) {
				frame.setContentPane(Gate.setup(app, secret -> {
					frame.setContentPane(Gate.recovery(app, secret, enterShell));
					frame.revalidate();
					frame.repaint();
				}));
			} else {
				frame.setContentPane(Gate.unlock(app, enterShell));
			}
			frame.revalidate();
			frame.repaint();
		};
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				if (!Vault.unlocked()) {
					System.exit(0);
				}
			}
		});

		// Made visible before `Startup.run`; title-bar theming is queued to run after the frame is
		// on screen.
		frame.setVisible(true); // appears immediately
		SwingUtilities.invokeLater(app::themeTitleBar);
		Startup.run(app, frame, start);
	}
}
