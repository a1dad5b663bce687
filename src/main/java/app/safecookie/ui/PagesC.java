/*
 * Drives the desktop side of a phone transfer as a small state machine on one page. The page
 * searches the local network for the phone, connects and hand-shakes, checks the code the user
 * types, offers a direction, runs the transfer and shows the result or the failure. Each action
 * captures or bumps the epoch, sends its network work to app.bg, and moves the screen with go(),
 * which sets state and redraws on the EDT. A worker whose captured epoch has changed returns
 * without touching the screen, and disarm or fail close the shared client. During the transfer,
 * conflicts go to ConflictDialog on the EDT while the worker waits for the verdicts.
 */
package app.safecookie.ui;

import app.safecookie.core.AppPaths;
import app.safecookie.core.Json;
import app.safecookie.core.Repo;
import app.safecookie.core.SyncDesktop;
import app.safecookie.sync.SyncClientCore;
import app.safecookie.sync.SyncCrypto;
import app.safecookie.sync.SyncNet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Phone transfer — the desktop side of {@link SyncDesktop}. The page finds the SafeCookie app
 * on the phone, has the user type the code the phone shows, and runs one transfer.
 *
 * <p>Every step runs off the EDT and is guarded by an epoch, so leaving the page or pressing
 * Cancel makes any pending result be dropped, and the socket is closed by whichever thread
 * gets there first. The conflict prompt blocks the worker on a CompletableFuture that the
 * dialog always completes (cancel included).
 */
public final class PagesC {
	/**
	 * Only a holder for the nested page and dialog classes.
	 */
	private PagesC() {
	}

	// ════════════════════════════════════════════════════════════
	// Connection — phone transfer
	// ════════════════════════════════════════════════════════════

	public static final class ConnectionPage extends Pg {
		/**
		 * IDLE shows the instructions; SEARCHING lists found phones and also covers the connecting
		 * step; CODE waits for the typed code; CHOOSE offers directions; WORKING shows progress;
		 * DONE and FAILED stay until the user goes back to IDLE.
		 */
		private enum State { IDLE, SEARCHING, CODE, CHOOSE, WORKING, DONE, FAILED }

		/**
		 * Changed through go(), the Close and Start again handlers, and disarm; render() draws
		 * whatever it holds.
		 */
		private State state = State.IDLE;
		/**
		 * True while searching and a Connect press is still allowed; the search loop stops and
		 * connect() refuses once it is false.
		 */
		private volatile boolean armed;
		/** The open session with the phone, or null when there is none. */
		private volatile SyncClientCore client;
		/**
		 * arm() and disarm() increment it, and each background step captures it at start and drops
		 * its result if it has changed by the time the step finishes.
		 */
		private volatile int epoch;

		private final JPanel body = Ui.clear(new BorderLayout());
		/**
		 * Replaced as a whole on the EDT after each round that finds at least one phone, so an
		 * empty round keeps the previous list.
		 */
		private final List<String> found = new ArrayList<>();
		/**
		 * info is the progress line under SEARCHING and the subtitle of WORKING; error is the
		 * FAILED message.
		 */
		private String info = "", error = "";
		private String summary = "";
		/**
		 * Counts the phone reported in confirm(), shown only on the CHOOSE screen.
		 */
		private int phoneAcc, phoneTotp;
		/**
		 * Address field of the SEARCHING screen; a new one is made on every render of that screen.
		 */
		private Ui.TField manual;

		public ConnectionPage(App app) {
			super(app);
			setLayout(new BorderLayout());
			add(Ui.pageHeader("", "Connection",
					"Send accounts and 2FA codes between this PC and your phone — securely, on your own network.",
					null, null, null), BorderLayout.NORTH);
			add(Ui.scroll(wrap()), BorderLayout.CENTER);
			// state starts as IDLE, so the first screen is the instructions.
			render();
		}

		private JComponent wrap() {
			Ui.VBox w = new Ui.VBox();
			body.setAlignmentX(LEFT_ALIGNMENT);
			w.add(body);
			return w;
		}

		@Override
		public void onHide() {
			// Leaving the page switches transfers off and closes any open session.
			disarm();
		}

		@Override
		public void removeNotify() {
			// Also disarms when the page is detached from its container, before Swing tears it
			// down.
			disarm();
			super.removeNotify();
		}

		/**
		 * Nothing to reload: the page draws only from its own fields.
		 */
		@Override
		public void refresh() {
		}

		/** Stops searching, invalidates any pending step and closes the session; any screen
		 *  other than IDLE goes back to IDLE. */
		private void disarm() {
			armed = false;
			// Every worker that captured the old value now drops its result, including a later
			// fail(), so Cancel never gets overwritten by a late error.
			epoch++;
			// Reading and clearing the field before close means a worker that looks at client
			// afterwards sees null.
			SyncClientCore c = client;
			client = null;
			if (c != null) c.close();
			if (state != State.IDLE) {
				state = State.IDLE;
				found.clear();
				// The redraw is queued so it lands after any go() already queued by a worker.
				SwingUtilities.invokeLater(this::render);
			}
		}

		private void go(State next) {
			// Both the state change and the redraw run on the EDT in submission order, so a
			// worker's screen changes apply in the order it asked for them.
			SwingUtilities.invokeLater(() -> {
				state = next;
				render();
			});
		}

		/** A failure the user should see: forget the session and say what happened. */
		private void fail(int ep, String msg) {
			// A stale worker must not replace the screen of a newer attempt or of a page already
			// reset to IDLE.
			if (ep != epoch) return;
			SyncClientCore c = client;
			client = null;
			if (c != null) c.close();
			armed = false;
			error = msg;
			go(State.FAILED);
		}

		// ── actions ──────────────────────────────────────────────

		private void arm() {
			armed = true;
			// Pre-increment gives this search its own generation; a previous search loop sees ep
			// != epoch and ends.
			final int ep = ++epoch;
			found.clear();
			error = "";
			go(State.SEARCHING);
			app.bg.submit(() -> {
				// The search gives up after five minutes: 5 × 60,000 ms = 300,000 ms.
				long deadline = System.currentTimeMillis() + 5 * 60_000L;
				while (armed && ep == epoch && System.currentTimeMillis() < deadline) {
					List<String> hits = SyncDesktop.discover(450, s -> {}, false);
					// Checked again after the blocking discovery so a Cancel or Connect during it
					// ends the loop without touching found.
					if (!armed || ep != epoch) return;
					if (!hits.isEmpty()) {
						// Redraws only while still on SEARCHING, so a late round does not rebuild
						// CODE or a later screen.
						SwingUtilities.invokeLater(() -> {
							found.clear();
							found.addAll(hits);
							if (state == State.SEARCHING) render();
						});
					}
					try {
						// Pause of 1.5 s between rounds; an interrupt ends the search without a
						// message.
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						return;
					}
				}
				// Reached on timeout; after Cancel or Connect armed is already false and nothing
				// is shown.
				if (armed) fail(ep, "No phone found. Open SafeCookie on the phone → Connection → Trust this network, "
						+ "on the same Wi-Fi or hotspot, then try again.");
			});
		}

		private void connect(String ip) {
			// armed is cleared by the first Connect, so a second press while it runs is ignored.
			if (!armed) return;
			// Captured, not incremented: the epoch from arm() stays valid for the session, so
			// Cancel still invalidates this step.
			final int ep = epoch;
			armed = false;
			info = "Connecting to " + ip + "…";
			// Stays on SEARCHING, which now shows the info line above the found list.
			go(State.SEARCHING);
			app.bg.submit(() -> {
				try {
					SyncClientCore c = SyncClientCore.connect(ip, SyncNet.PORT, 2500, false);
					// Cancelled while connecting: this socket is closed here because disarm could
					// not see it yet.
					if (ep != epoch) {
						c.close();
						return;
					}
					// Published before the handshake so disarm or fail can close it while
					// handshake() blocks.
					client = c;
					String expect = c.handshake();
					if (ep != epoch) return;
					// The code handshake() returns is what verify() compares the typed code
					// against.
					expectedCode = expect;
					go(State.CODE);
				} catch (Exception e) {
					// An exception without a message shows its class's simple name instead.
					fail(ep, "Couldn't connect: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
				}
			});
		}

		/**
		 * Written by the connect worker and read on the EDT by verify(), hence volatile.
		 */
		private volatile String expectedCode = "";

		private void verify(String typed) {
			final int ep = epoch;
			SyncClientCore c = client;
			if (c == null) return;
			// The typed text is normalized first, then both codes are compared as UTF-8 bytes
			// through SyncCrypto.constEq instead of String.equals.
			String norm = SyncCrypto.normalizeCode(typed);
			if (!SyncCrypto.constEq(SyncCrypto.utf8(norm),
					SyncCrypto.utf8(expectedCode))) {
				// Recorded in this device's own log when the failure happens.
				app.log.log("Phone transfer refused", "Wrong code", "error");
				fail(ep, "That isn't the code shown on your phone — the connection was closed. "
						+ "If you typed it right, someone may be between your devices: don't continue on this network.");
				return;
			}
			// The code check runs on the EDT; only confirm(), which talks to the phone, goes to
			// the worker.
			app.bg.submit(() -> {
				try {
					Map<String, Object> who = c.confirm();
					if (ep != epoch) return;
					// Missing counts fall back to the default 0 given to Json.lng, and the long is
					// narrowed to int.
					phoneAcc = (int) Json.lng(who.get("accounts"), 0);
					phoneTotp = (int) Json.lng(who.get("totp"), 0);
					go(State.CHOOSE);
				} catch (Exception e) {
					fail(ep, "The phone didn't accept the code. " + (e.getMessage() == null ? "" : e.getMessage()));
				}
			});
		}

		private void start(SyncDesktop.Mode mode) {
			// Same epoch as connect(), so leaving the page during the transfer makes its result be
			// dropped.
			final int ep = epoch;
			SyncClientCore c = client;
			if (c == null) return;
			info = "Starting…";
			go(State.WORKING);
			app.bg.submit(() -> {
				try {
					SyncDesktop.Result r = SyncDesktop.run(c, mode,
							this::askConflicts, msg -> {
								info = msg;
								SwingUtilities.invokeLater(() -> {
									if (state == State.WORKING) render();
								});
							});
					// If the page was left during the run, the log entry, summary and page
					// refreshes are skipped.
					if (ep != epoch) return;
					app.log.log("Phone transfer", mode == SyncDesktop.Mode.BOTH ? "both ways"
							: mode == SyncDesktop.Mode.PHONE_TO_PC ? "phone → PC" : "PC → phone");
					summary = r.summary();
					// One transfer per session: the client is closed and armed stays false, so
					// another transfer needs Trust this network again.
					c.close();
					client = null;
					armed = false;
					SwingUtilities.invokeLater(() -> {
						// Other pages reload so accounts and 2FA entries written by the transfer
						// show up there.
						app.shell.refreshPage("Accounts");
						app.shell.refreshPage("Authenticator");
						app.shell.refreshPage("Overview");
					});
					go(State.DONE);
				} catch (InterruptedException cancelled) {
					fail(ep, "Cancelled — nothing was changed on the PC.");
				} catch (Exception e) {
					AppPaths.logError("Phone transfer failed", e);
					fail(ep, "The transfer stopped: "
							+ (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
				}
			});
		}

		/** Called from the transfer worker. Blocks until the dialog on the EDT has an answer; a
		 *  cancelled or failed dialog ends the transfer with an InterruptedException. */
		private java.util.Map<String, Boolean> askConflicts(
				List<SyncDesktop.Conflict> conflicts) throws InterruptedException {
			// The dialog is built on the EDT and its answer is passed back to the waiting worker
			// through this future.
			java.util.concurrent.CompletableFuture<java.util.Map<String, Boolean>> done = new java.util.concurrent.CompletableFuture<>();
			SwingUtilities.invokeLater(() -> {
				try {
					done.complete(ConflictDialog.ask(this, conflicts));
				} catch (Throwable t) {
					// Any throwable from the dialog counts as cancel rather than leaving the
					// worker waiting forever.
					done.complete(null);
				}
			});
			try {
				// Blocks the transfer worker; an interrupt of this thread surfaces as
				// InterruptedException from get().
				java.util.Map<String, Boolean> res = done.get();
				if (res == null) throw new InterruptedException("cancelled");
				return res;
			} catch (java.util.concurrent.ExecutionException e) {
				// The future above is only ever completed with a value, never exceptionally; this
				// maps any such case to cancel too.
				throw new InterruptedException("cancelled");
			}
		}

		// ── screens ───────────────────────────────────────────────

		private void render() {
			// Rebuilds the whole screen from the fields each time; nothing from the previous
			// screen is reused.
			body.removeAll();
			JPanel col = Ui.clear(null);
			col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));
			switch (state) {
				case IDLE: {
					Ui.Card c = PagesB.section("Transfer with your phone",
							"Move saved logins and 2FA codes between this PC and the SafeCookie app. Each device keeps its "
									+ "own encryption, so nothing needs to match — passwords are re-sealed on arrival.");
					JComponent steps = PagesB.col(
							step("1", "Connect both devices to the same network — your phone's hotspot works well."),
							step("2", "On the phone open SafeCookie → Connection and press “Trust this network”."),
							step("3", "Here, press “Trust this network”. Type the 6-character code the phone shows."),
							step("4", "Choose a direction. Duplicates are skipped; if a password differs you pick which one to keep."));
					Ui.Btn go = new Ui.Btn("Trust this network").icon("wifi");
					go.size(250, 46);
					go.addActionListener(e -> arm());
					JComponent gorow = Ui.hrow(0);
					gorow.add(go);
					c.add(PagesB.col(steps, PagesB.gap(14), gorow, PagesB.gap(10),
							Ui.muted(Ui.wrap("Transfers are possible only while this page is open and “Trust this "
									+ "network” is on. They end by themselves when the transfer finishes, and "
									+ "leaving this page switches them off. Everything is encrypted and checked "
									+ "with a code you type — and only private networks are used.", 620), 11.5f)), BorderLayout.CENTER);
					c.setAlignmentX(LEFT_ALIGNMENT);
					col.add(c);
					break;
				}
				case SEARCHING: {
					Ui.Card c = PagesB.section("Looking for your phone…",
							"Open SafeCookie on the phone → Connection → “Trust this network”. Both must be on the same Wi-Fi or hotspot.");
					JPanel rows = PagesB.col();
					if (!info.isEmpty()) {
						Ui.TLabel i = Ui.muted(info, 12.5f);
						i.setAlignmentX(LEFT_ALIGNMENT);
						rows.add(i);
						rows.add(PagesB.gap(8));
					}
					// The searching label shows only until the first phone is found.
					if (found.isEmpty()) {
						Ui.TLabel search = Ui.label("Searching your network…", 13.5f, true, "txt");
						search.setAlignmentX(LEFT_ALIGNMENT);
						rows.add(search);
					}
					for (String ip : found) {
						// Each button captures its own address, so pressing one connects to that
						// phone.
						JComponent line = PagesB.row("Phone found", ip, smallBtn("Connect", Ui.Style.PRIMARY, () -> connect(ip)));
						line.setAlignmentX(LEFT_ALIGNMENT);
						rows.add(line);
					}
					manual = new Ui.TField("Phone's address (shown on the phone), e.g. 192.168.43.1");
					JPanel mrow = Ui.clear(new BorderLayout(10, 0));
					mrow.add(manual);
					mrow.add(smallBtn("Connect", Ui.Style.GHOST, () -> {
						String ip = manual.getText().trim();
						// Empty input is ignored; otherwise the trimmed text goes to connect()
						// unchanged.
						if (!ip.isEmpty()) connect(ip);
					}), BorderLayout.EAST);
					mrow.setAlignmentX(LEFT_ALIGNMENT);
					// Caps the row so BoxLayout does not stretch the field and button across the
					// card.
					mrow.setMaximumSize(new Dimension(520, 44));
					rows.add(PagesB.gap(12));
					rows.add(mrow);
					rows.add(PagesB.gap(14));
					// Cancel here also aborts a running connect, since disarm bumps the epoch.
					rows.add(cancel());
					c.add(rows, BorderLayout.CENTER);
					c.setAlignmentX(LEFT_ALIGNMENT);
					col.add(c);
					break;
				}
				case CODE: {
					Ui.Card c = PagesB.section("Type the code from your phone",
							"Your phone is showing a 6-character code. Typing it here proves both devices share the same "
									+ "secret key and nobody is in between.");
					Ui.TField code = new Ui.TField();
					code.setFont(Theme.mono(30f));
					code.setPreferredSize(new Dimension(260, 64));
					code.setHorizontalAlignment(JTextField.CENTER);
					// Upper-cases the input, keeps only letters and digits, and allows at most 6 characters.
					((javax.swing.text.AbstractDocument) code.getDocument()).setDocumentFilter(new javax.swing.text.DocumentFilter() {
						@Override
						public void replace(FilterBypass fb, int offset, int length, String text, javax.swing.text.AttributeSet attrs)
								throws javax.swing.text.BadLocationException {
							String filtered = text == null ? "" : text.toUpperCase().replaceAll("[^A-Z0-9]", "");
							// room is how many characters fit once the replaced span is gone: with
							// 4 present and a 3-character paste over nothing, room is 6 − 4 = 2
							// and only the first 2 go in.
							int room = 6 - (fb.getDocument().getLength() - length);
							// A full field with nothing selected ignores further typing.
							if (room <= 0) return;
							fb.replace(offset, length, filtered.length() > room ? filtered.substring(0, room) : filtered, attrs);
						}
					});
					Ui.Btn ok = new Ui.Btn("Verify").size(150, 46);
					ok.addActionListener(e -> verify(code.getText()));
					// Pressing Enter in the field verifies the same way as the button.
					code.addActionListener(e -> verify(code.getText()));
					JComponent row = Ui.hrow(12);
					row.add(code);
					row.add(ok);
					JComponent actions = Ui.hrow(0);
					actions.add(cancel());
					c.add(PagesB.col(PagesB.gap(6), row, PagesB.gap(14),
							Ui.muted("The code changes every time. One wrong code ends the attempt.", 11.5f),
							PagesB.gap(12), actions), BorderLayout.CENTER);
					c.setAlignmentX(LEFT_ALIGNMENT);
					col.add(c);
					// Focus is requested after this render is laid out so the user can type at
					// once.
					SwingUtilities.invokeLater(code::requestFocusInWindow);
					break;
				}
				case CHOOSE: {
					// The PC's counts are read from Repo when this screen is drawn; the phone's
					// come from confirm().
					Ui.Card c = PagesB.section("Connected ✓  Choose what to send",
							"The phone has " + phoneAcc + " account(s) and " + phoneTotp + " 2FA code(s). "
									+ "This PC has " + Repo.loadAccounts().size() + " account(s) and "
									+ Repo.load2fa().size() + " 2FA code(s).");
					JComponent modes = new Ui.Grid(3, 12, 120);
					modes.add(dirCard("Phone → PC", "Copy the phone's accounts and 2FA to this PC.",
							SyncDesktop.Mode.PHONE_TO_PC));
					modes.add(dirCard("PC → Phone", "Copy this PC's accounts and 2FA to the phone.",
							SyncDesktop.Mode.PC_TO_PHONE));
					modes.add(dirCard("Both ways", "Merge both so they end up identical.",
							SyncDesktop.Mode.BOTH));
					modes.setAlignmentX(LEFT_ALIGNMENT);
					JComponent actions = Ui.hrow(0);
					actions.add(cancel());
					c.add(PagesB.col(modes, PagesB.gap(12),
							Ui.muted("Identical accounts are skipped. If the same account has a "
									+ "different password on each device, you'll be asked which one to keep.", 11.5f),
							PagesB.gap(12), actions), BorderLayout.CENTER);
					c.setAlignmentX(LEFT_ALIGNMENT);
					col.add(c);
					break;
				}
				case WORKING: {
					// info holds the latest progress message, so each update redraws this card
					// with it.
					Ui.Card c = PagesB.section("Transferring…", info);
					c.add(PagesB.col(Ui.muted("Keep both screens open. This usually takes a few seconds.", 12f)), BorderLayout.CENTER);
					c.setAlignmentX(LEFT_ALIGNMENT);
					col.add(c);
					break;
				}
				case DONE: {
					Ui.Card c = PagesB.section("Done ✓", summary);
					JComponent row = Ui.hrow(0);
					Ui.Btn close = new Ui.Btn("Close");
					close.size(140, 40);
					close.addActionListener(e -> {
						// Close and Start again only reset the screen; start() or fail() already
						// closed the session.
						state = State.IDLE;
						render();
					});
					row.add(close);
					c.add(PagesB.col(
							Ui.muted("“Trust this network” switched itself off on both devices. Press it again for another transfer.", 12f),
							PagesB.gap(12), row), BorderLayout.CENTER);
					c.setAlignmentX(LEFT_ALIGNMENT);
					col.add(c);
					break;
				}
				case FAILED: {
					Ui.Card c = PagesB.section("Couldn't finish", error);
					JComponent row = Ui.hrow(10);
					Ui.Btn retry = new Ui.Btn("Start again");
					retry.size(150, 40);
					retry.addActionListener(e -> {
						state = State.IDLE;
						render();
					});
					row.add(retry);
					c.add(PagesB.col(row), BorderLayout.CENTER);
					c.setAlignmentX(LEFT_ALIGNMENT);
					col.add(c);
					break;
				}
			}
			body.add(col);
			body.revalidate();
			body.repaint();
		}

		// ── widgets ─────────────────────────────────────────────

		private JPanel step(String n, String text) {
			JPanel p = Ui.clear(new BorderLayout(14, 0));
			p.setBorder(new EmptyBorder(5, 0, 5, 0));
			p.add(new JComponent() {
				{
					setPreferredSize(new Dimension(28, 28));
				}

				@Override
				protected void paintComponent(Graphics g) {
					Graphics2D g2 = Ui.aa(g);
					g2.setColor(Theme.c("card_hot"));
					g2.fillOval(0, 0, 27, 27);
					g2.setFont(Theme.bold(12f));
					g2.setColor(Theme.c("txt"));
					FontMetrics fm = g2.getFontMetrics();
					// Centers the number in the 28-pixel circle: x = (28 − text width) / 2, and
					// the baseline is half the leftover height plus the ascent, so a 16-pixel line
					// with ascent 12 gives 6 + 12 = 18.
					g2.drawString(n, (28 - fm.stringWidth(n)) / 2, (28 - fm.getHeight()) / 2 + fm.getAscent());
					g2.dispose();
				}
			}, BorderLayout.WEST);
			p.add(Ui.label(text, 13.5f));
			return p;
		}

		private Ui.Btn smallBtn(String text, Ui.Style style, Runnable go) {
			Ui.Btn b = new Ui.Btn(text, style).size(110, 34);
			b.addActionListener(e -> go.run());
			return b;
		}

		private JComponent cancel() {
			// Cancel returns to IDLE through disarm, closing any session.
			return smallBtn("Cancel", Ui.Style.GHOST, this::disarm);
		}

		private JComponent dirCard(String title, String text, SyncDesktop.Mode mode) {
			Ui.Card d = new Ui.Card(new BorderLayout(0, 6));
			d.hoverable("card_h", "accent").pad(16, 16, 14, 16);
			d.add(Ui.title(title, 15f), BorderLayout.NORTH);
			d.add(Ui.muted(Ui.wrap(text, 200), 12f), BorderLayout.CENTER);
			// Clicking a card starts the transfer in that direction.
			d.onClick(() -> start(mode));
			return d;
		}
	}

	// ── conflict dialog ─────────────────────────────────────────

	/** Asks, for every account whose password differs between the two devices, which one wins. */
	static final class ConflictDialog {
		/** @return the verdict per account key, or null on cancel. */
		static java.util.Map<String, Boolean> ask(Component parent,
				java.util.List<SyncDesktop.Conflict> conflicts) {
			Window owner = javax.swing.SwingUtilities.getWindowAncestor(parent);
			// Height grows 96 per conflict from 250, capped at 620: two conflicts give 442, three
			// give 538, four or more give 620.
			Ui.Dlg d = new Ui.Dlg(owner, 640, Math.min(620, 250 + conflicts.size() * 96));
			// Keeps verdicts in the order they were first chosen; a later click on the same row
			// replaces its value.
			java.util.Map<String, Boolean> verdicts = new java.util.LinkedHashMap<>();
			// Array so the Continue listener can set it from inside a lambda.
			final boolean[] confirmed = {false};
			JPanel rows = Ui.clear(null);
			rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
			java.util.List<Runnable> paint = new java.util.ArrayList<>();
			Ui.Btn proceed = new Ui.Btn("Continue");
			// Continue is enabled only when the number of verdicts equals the number of conflicts;
			// the paint runnables then redraw each row's outline.
			Runnable refresh = () -> {
				proceed.setEnabled(verdicts.size() == conflicts.size());
				paint.forEach(Runnable::run);
			};
			for (SyncDesktop.Conflict cf : conflicts) {
				Ui.Card row = new Ui.Card(new BorderLayout(14, 4));
				row.radius = 14;
				row.fill = "card_h";
				row.pad(12, 14, 12, 14);
				row.setAlignmentX(Component.LEFT_ALIGNMENT);
				row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 92));
				JPanel name = Ui.clear(new GridLayout(2, 1, 0, 2));
				name.add(Ui.title(cf.name(), 13.5f));
				name.add(Ui.muted(cf.email() + (cf.site().isEmpty() ? "" : "  ·  " + cf.site()), 11.5f));
				row.add(name, BorderLayout.NORTH);
				// Without the phone's password the buttons read as send/keep instead of keep/use;
				// passwords are only ever shown masked.
				boolean choosable = cf.phonePassword() != null;
				String keepPc = choosable ? "Keep the PC's" : "Send the PC's";
				String usePhone = choosable ? "Use the phone's" : "Keep the phone's";
				JPanel pick = Ui.hrow(8);
				Ui.Btn pc = new Ui.Btn(keepPc, Ui.Style.GHOST).size(170, 32);
				Ui.Btn phone = new Ui.Btn(usePhone, Ui.Style.GHOST).size(170, 32);
				pc.addActionListener(e -> {
					// true means the PC's password wins and false the phone's, for the row buttons
					// and the for-all buttons alike.
					verdicts.put(cf.key(), true);
					refresh.run();
				});
				phone.addActionListener(e -> {
					verdicts.put(cf.key(), false);
					refresh.run();
				});
				Ui.TLabel both = Ui.muted(choosable
								? "PC: " + mask(cf.pcPassword()) + "   Phone: " + mask(cf.phonePassword())
								: "PC: " + mask(cf.pcPassword()) + "   Phone: different (hidden)",
						11f);
				pick.add(pc);
				pick.add(phone);
				JPanel last = Ui.clear(new BorderLayout(10, 0));
				last.add(pick, BorderLayout.WEST);
				last.add(both, BorderLayout.EAST);
				row.add(last, BorderLayout.SOUTH);
				paint.add(() -> {
					Boolean v = verdicts.get(cf.key());
					// Only the chosen side of a row gets an outline; a row without a verdict has
					// none.
					pc.setBorder(v != null && v ? BorderFactory.createLineBorder(Theme.c("safe_lt"), 2, true) : null);
					phone.setBorder(v != null && !v ? BorderFactory.createLineBorder(Theme.c("safe_lt"), 2, true) : null);
					row.repaint();
				});
				rows.add(row);
				rows.add(PagesB.gap(8));
			}
			JPanel content = Ui.clear(new BorderLayout(0, 10));
			content.add(PagesB.SettingsPage.stackTitle("Different passwords",
					conflicts.size() + " account(s) exist on both devices with a different password. "
							+ "Choose which one to keep."), BorderLayout.NORTH);
			content.add(Ui.scroll(rows), BorderLayout.CENTER);
			JPanel buttons = Ui.clear(new FlowLayout(FlowLayout.RIGHT, 10, 0));
			Ui.Btn allPc = new Ui.Btn("PC's for all", Ui.Style.SOFT).size(130, 38);
			Ui.Btn allPhone = new Ui.Btn("Phone's for all", Ui.Style.SOFT).size(140, 38);
			Ui.Btn cancelBtn = new Ui.Btn("Cancel", Ui.Style.GHOST);
			allPc.addActionListener(e -> {
				for (SyncDesktop.Conflict cf : conflicts) verdicts.put(cf.key(), true);
				refresh.run();
			});
			allPhone.addActionListener(e -> {
				for (SyncDesktop.Conflict cf : conflicts) verdicts.put(cf.key(), false);
				refresh.run();
			});
			// Cancel disposes without setting confirmed, so ask() returns null.
			cancelBtn.addActionListener(e -> d.dispose());
			proceed.setEnabled(false);
			proceed.addActionListener(e -> {
				confirmed[0] = true;
				d.dispose();
			});
			buttons.add(allPc);
			buttons.add(allPhone);
			buttons.add(cancelBtn);
			buttons.add(proceed);
			content.add(buttons, BorderLayout.SOUTH);
			d.content(content);
			d.setVisible(true);
			// Closing the window any way other than Continue also yields null, since confirmed
			// stays false.
			return confirmed[0] ? verdicts : null;
		}

		/** Comparison aid without ever printing a secret: shows only the length. */
		static String mask(String s) {
			// Shows at most 10 dots plus the real length: a 14-character password becomes 10 dots
			// and (14 chars); null and empty both read (empty).
			return s == null || s.isEmpty() ? "(empty)" : ("•".repeat(Math.min(10, s.length())) + " (" + s.length() + " chars)");
		}
	}
}
