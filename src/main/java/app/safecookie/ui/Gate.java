/*
 * Builds the Swing screens shown outside the main shell: unlock, first-run setup, a one-time
 * recovery-key card and a recovery-key dialog. Each form hands its Vault call to App.bg, then
 * returns to the event thread to restore the button and either show the error or run the caller's
 * callback, so the screens never switch pages themselves. Password char arrays are wiped with
 * Crypto.wipe on every path once they are no longer needed. Buttons stay disabled while work runs,
 * which also blocks repeat submits through Enter. The unlock and setup screens add an Exit button
 * that locks and quits.
 */
package app.safecookie.ui;

import app.safecookie.core.Crypto;
import app.safecookie.core.Vault;

import java.util.Arrays;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/** The lock screen, first-run setup and recovery-key screens. */
public final class Gate {
  private Gate() {}

  /**
   * An h×h square. It paints the bundled logo when Logos.draw returns true. Otherwise it paints an
   * accent rounded square (corner arc 0.3h) with a cookie icon inset by 0.2h and sized 0.6h; for h
   * = 64 that is a 38.4 px icon at 12.8 px.
   */
  public static JComponent logo(int h) {
    return new JComponent() {
      {
        setPreferredSize(new java.awt.Dimension(h, h));
        setMaximumSize(new java.awt.Dimension(h, h));
      }

      @Override
      protected void paintComponent(java.awt.Graphics g) {
        java.awt.Graphics2D g2 = Ui.aa(g);
        if (!Logos.draw(g2, 0, 0, h)) {
          g2.setColor(Theme.c("accent"));
          g2.fill(new java.awt.geom.RoundRectangle2D.Double(0, 0, h, h, h * 0.3, h * 0.3));
          Icons.draw(g2, "cookie", h * 0.2, h * 0.2, h * 0.6, Theme.c("on_accent"), 1.8f);
        }
        g2.dispose();
      }
    };
  }

  /** Center a fixed-height component in the page. */
  private static JPanel centered(JComponent inner) {
    // A GridBagLayout with one child and default constraints keeps it at its preferred size in the
    // middle of the page.
    JPanel p = new Ui.Page();
    p.setLayout(new java.awt.GridBagLayout());
    p.add(inner);
    return p;
  }

  /** A centered card with an "Exit" button pinned to the top-right. */
  private static JPanel centered(JComponent inner, App app) {
    // The Exit button goes through lockAndExit, so quitting from these screens still clears the
    // clipboard and locks.
    JPanel p = new Ui.Page();
    p.setLayout(new java.awt.BorderLayout());
    JPanel center = Ui.clear(new java.awt.GridBagLayout());
    center.add(inner);
    p.add(center, java.awt.BorderLayout.CENTER);
    Ui.Btn exit = new Ui.Btn("Exit", Ui.Style.GHOST).size(84, 34);
    exit.addActionListener(e -> app.lockAndExit());
    JPanel row = Ui.clear(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 18, 16));
    row.add(exit);
    p.add(row, java.awt.BorderLayout.NORTH);
    return p;
  }

  /**
   * The card height of 10 is only a placeholder: unlock, setup and recovery each set their own
   * preferred size afterwards.
   */
  private static Ui.Card shell(int w) {
    Ui.Card card = new Ui.Card(new java.awt.BorderLayout(0, 10));
    card.radius = 26;
    card.pad(34, 38, 30, 38);
    card.setPreferredSize(new java.awt.Dimension(w, 10));
    return card;
  }

  /**
   * Logo, title and subtitle are stacked and centred on the x axis, with an 18 px gap left before
   * the form below.
   */
  private static JPanel head(String title, String sub) {
    JPanel box = Ui.clear(null);
    box.setLayout(new javax.swing.BoxLayout(box, javax.swing.BoxLayout.Y_AXIS));
    JComponent logo = logo(64);
    logo.setAlignmentX(0.5f);
    box.add(logo);
    box.add(javax.swing.Box.createVerticalStrut(14));
    Ui.TLabel t = Ui.title(title, 22);
    t.setAlignmentX(0.5f);
    box.add(t);
    box.add(javax.swing.Box.createVerticalStrut(4));
    Ui.TLabel s = Ui.muted(sub, 12.5f);
    s.setAlignmentX(0.5f);
    box.add(s);
    box.add(javax.swing.Box.createVerticalStrut(18));
    return box;
  }

  // ── Unlock ─────────────────────────────────────────────────────────────
  public static JComponent unlock(App app, Runnable onUnlocked) {
    // Offers the master password or, after toggling, the recovery key; success runs onUnlocked,
    // failures show the Vault error and can trigger a lockout.
    Ui.Card card = shell(430);
    card.add(head("SafeCookie", "Your Privacy. Our Priority."), java.awt.BorderLayout.NORTH);

    Ui.TPass pw = new Ui.TPass("Master password");
    Ui.TField rec = new Ui.TField("Recovery key (XXXX-XXXX-…)");
    rec.setVisible(false);
    JLabel msg = Ui.label(" ", 12, false, "dng_lt");
    msg.setHorizontalAlignment(SwingConstants.CENTER);
    Ui.Btn go = new Ui.Btn("Unlock");
    go.setPreferredSize(new java.awt.Dimension(10, 44));
    Ui.TLabel alt = Ui.muted("Use recovery key instead", 12);
    alt.setHorizontalAlignment(SwingConstants.CENTER);
    alt.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));

    // Single-element arrays hold state the lambdas change, since captured locals must be
    // effectively final. The state belongs to this screen instance, so each new unlock screen
    // starts with no failures and no lockout.
    boolean[] recMode = {false};
    int[] fails = {0};
    long[] lockedUntil = {0};
    alt.addMouseListener(
        new java.awt.event.MouseAdapter() {
          @Override
          public void mouseClicked(java.awt.event.MouseEvent e) {
            // Only swaps which field is visible; the mode is read again when an attempt starts.
            recMode[0] = !recMode[0];
            pw.setVisible(!recMode[0]);
            rec.setVisible(recMode[0]);
            alt.setText(
                recMode[0] ? "Use master password instead" : "Use recovery key instead");
            msg.setText(" ");
            card.revalidate();
          }
        });
    Runnable attempt =
        () -> {
          // Enter in a field still reaches here while an attempt runs and the button is disabled.
          if (!go.isEnabled()) return;
          long now = System.currentTimeMillis();
          if (now < lockedUntil[0]) {
            // Remaining seconds round up: with 12,400 ms left, 12,400 / 1000 + 1 shows 13 s.
            msg.setText("Too many attempts — wait " + ((lockedUntil[0] - now) / 1000 + 1) + " s.");
            return;
          }
          // Inputs are read on the event thread before the hand-off; the worker wipes arr once the
          // unlock call finishes.
          char[] arr = pw.getPassword();
          String recText = rec.getText();
          boolean useRec = recMode[0];
          go.setEnabled(false);
          go.setText("Unlocking…");
          msg.setText(" ");
          app.bg.submit(
              () -> {
                String error = null;
                try {
                  // The cast picks the char[] overload for the null password.
                  if (useRec) Vault.unlock((char[]) null, recText);
                  else Vault.unlock(arr, null);
                } catch (Vault.VaultError e) {
                  error = e.getMessage();
                } finally {
                  // In finally, so the password characters are wiped whether the unlock succeeds
                  // or throws.
                  Crypto.wipe(arr);
                }
                String errorMsg = error;
                SwingUtilities.invokeLater(
                    () -> {
                      go.setEnabled(true);
                      go.setText("Unlock");
                      if (errorMsg == null) {
                        // The field is cleared before the callback, which may replace this whole
                        // screen.
                        pw.setText("");
                        onUnlocked.run();
                        return;
                      }
                      msg.setText(errorMsg);
                      // On the fifth failure since the last lockout, attempts are blocked for
                      // 30,000 ms and the counter restarts; failures one to four only show the
                      // message.
                      if (++fails[0] >= 5) {
                        lockedUntil[0] = System.currentTimeMillis() + 30_000;
                        fails[0] = 0;
                      }
                    });
              });
        };
    // The button and Enter in either field all share one attempt path, guarded by the enabled
    // check.
    go.addActionListener(e -> attempt.run());
    pw.addActionListener(e -> attempt.run());
    rec.addActionListener(e -> attempt.run());

    JPanel stack = Ui.clear(null);
    stack.setLayout(new javax.swing.BoxLayout(stack, javax.swing.BoxLayout.Y_AXIS));
    for (JComponent c : new JComponent[] {pw, rec, msg, go, alt})
      c.setAlignmentX(0.5f);
    // Unbounded width with a fixed 44 px height lets BoxLayout stretch these to the card width
    // without growing taller.
    pw.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 44));
    rec.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 44));
    go.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 44));
    stack.add(pw);
    stack.add(rec);
    stack.add(javax.swing.Box.createVerticalStrut(6));
    stack.add(msg);
    stack.add(javax.swing.Box.createVerticalStrut(8));
    stack.add(go);
    stack.add(javax.swing.Box.createVerticalStrut(12));
    stack.add(alt);
    card.add(stack, java.awt.BorderLayout.CENTER);
    card.setPreferredSize(new java.awt.Dimension(430, 420));
    // Deferred so focus is requested after the caller has installed the returned panel.
    SwingUtilities.invokeLater(pw::requestFocusInWindow);
    return centered(card, app);
  }

  // ── First-run setup ────────────────────────────────────────────────────
  public static JComponent setup(App app, Consumer<String> onCreated) {
    // The two entries must match and pass Vault.passwordProblem before the vault is created in the
    // background; the resulting key goes to onCreated.
    Ui.Card card = shell(470);
    card.add(
        head("Welcome to SafeCookie", "Create the master password that protects everything."),
        java.awt.BorderLayout.NORTH);
    Ui.TPass p1 = new Ui.TPass("Master password (min. 10 characters)");
    Ui.TPass p2 = new Ui.TPass("Repeat the password");
    JLabel msg = Ui.label(" ", 12, false, "dng_lt");
    msg.setHorizontalAlignment(SwingConstants.CENTER);
    Ui.Btn create = new Ui.Btn("Create vault");
    create.setPreferredSize(new java.awt.Dimension(10, 44));
    JLabel note =
        Ui.muted(
            Ui.wrap(
                "Everything stays on this PC, encrypted. We can't recover your password for you — you'll get a recovery key next.",
                380),
            11.5f);
    note.setHorizontalAlignment(SwingConstants.CENTER);
    Runnable go =
        () -> {
          // Enter in the repeat field still reaches here while the vault is being created.
          if (!create.isEnabled()) return;
          char[] a = p1.getPassword();
          char[] b = p2.getPassword();
          // On a mismatch both arrays are wiped before returning.
          if (!Arrays.equals(a, b)) {
            Crypto.wipe(a);
            Crypto.wipe(b);
            msg.setText("The two passwords don't match.");
            return;
          }
          // The repeat copy is no longer needed once it matched; a continues on to validation and
          // setup.
          Crypto.wipe(b);
          // A null result means the password is acceptable; anything else is the message shown.
          String issue = Vault.passwordProblem(a);
          if (issue != null) {
            Crypto.wipe(a);
            msg.setText(issue);
            return;
          }
          create.setEnabled(false);
          create.setText("Creating…");
          msg.setText(" ");
          app.bg.submit(
              () -> {
                String key = null;
                String error = null;
                try {
                  // Vault.setup's return value is what onCreated receives on success; the worker
                  // owns a and wipes it in finally.
                  key = Vault.setup(a, Vault.Preset.STANDARD);
                } catch (Vault.VaultError e) {
                  error = e.getMessage();
                } finally {
                  Crypto.wipe(a);
                }
                String keyVal = key;
                String errVal = error;
                SwingUtilities.invokeLater(
                    () -> {
                      create.setEnabled(true);
                      create.setText("Create vault");
                      if (errVal != null) msg.setText(errVal);
                      else onCreated.accept(keyVal);
                    });
              });
        };
    create.addActionListener(e -> go.run());
    // Only Enter in the repeat field submits; Enter in the first field does nothing.
    p2.addActionListener(e -> go.run());
    JPanel stack = Ui.clear(null);
    stack.setLayout(new javax.swing.BoxLayout(stack, javax.swing.BoxLayout.Y_AXIS));
    for (JComponent c : new JComponent[] {p1, p2, msg, create, note}) c.setAlignmentX(0.5f);
    p1.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 44));
    p2.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 44));
    create.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 44));
    stack.add(p1);
    stack.add(javax.swing.Box.createVerticalStrut(10));
    stack.add(p2);
    stack.add(javax.swing.Box.createVerticalStrut(6));
    stack.add(msg);
    stack.add(javax.swing.Box.createVerticalStrut(8));
    stack.add(create);
    stack.add(javax.swing.Box.createVerticalStrut(14));
    stack.add(note);
    card.add(stack, java.awt.BorderLayout.CENTER);
    card.setPreferredSize(new java.awt.Dimension(470, 500));
    return centered(card, app);
  }

  // ── One-time recovery-key screen ───────────────────────────────────────
  public static JComponent recovery(App app, String key, Runnable onContinue) {
    // Shows the key in a monospaced card; Continue stays disabled until the checkbox is ticked.
    Ui.Card card = shell(520);
    card.add(
        head(
            "Save your recovery key",
            "It's the only way back in if you forget your master password."),
        java.awt.BorderLayout.NORTH);
    JLabel k = new Ui.TLabel(key, 19, true, "txt");
    k.setFont(Theme.mono(19f));
    k.setHorizontalAlignment(SwingConstants.CENTER);
    Ui.Card keyCard = new Ui.Card(new java.awt.BorderLayout());
    keyCard.radius = 16;
    keyCard.fill = "card_h";
    keyCard.pad(18, 14, 18, 14);
    keyCard.add(k);
    Ui.Btn copy = new Ui.Btn("Copy", Ui.Style.GHOST).icon("copy").size(120, 38);
    // Goes through app.copy, so the 30-second auto-clear applies to the key too.
    copy.addActionListener(e -> app.copy(key, card, "Recovery key copied"));
    javax.swing.JCheckBox saved = new javax.swing.JCheckBox("I saved it somewhere safe");
    saved.setOpaque(false);
    saved.setFont(Theme.font(12.5f));
    saved.setFocusPainted(false);
    saved.setForeground(Theme.c("txt2"));
    Ui.Btn done = new Ui.Btn("Continue");
    done.setPreferredSize(new java.awt.Dimension(10, 44));
    done.setEnabled(false);
    // Continue follows the checkbox both ways, so unticking it disables Continue again.
    saved.addActionListener(e -> done.setEnabled(saved.isSelected()));
    done.addActionListener(e -> onContinue.run());
    Ui.TLabel warn =
        Ui.muted(
            Ui.wrap(
                "Write it down or store it in a password manager. Anyone with this key can open your vault, and SafeCookie can't show it again.",
                440),
            11.5f);
    JPanel stack = Ui.clear(null);
    stack.setLayout(new javax.swing.BoxLayout(stack, javax.swing.BoxLayout.Y_AXIS));
    for (JComponent c : new JComponent[] {keyCard, warn, saved, done})
      c.setAlignmentX(0.5f);
    keyCard.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 80));
    done.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 44));
    JPanel copyRow = Ui.clear(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 0, 0));
    copyRow.add(copy);
    copyRow.setAlignmentX(0.5f);
    stack.add(keyCard);
    stack.add(javax.swing.Box.createVerticalStrut(10));
    stack.add(copyRow);
    stack.add(javax.swing.Box.createVerticalStrut(10));
    stack.add(warn);
    stack.add(javax.swing.Box.createVerticalStrut(10));
    stack.add(saved);
    stack.add(javax.swing.Box.createVerticalStrut(12));
    stack.add(done);
    card.add(stack, java.awt.BorderLayout.CENTER);
    card.setPreferredSize(new java.awt.Dimension(520, 520));
    // Uses the variant without an Exit button, so this card offers only Copy and Continue.
    return centered(card);
  }

  /** Show a newly generated recovery key in a dialog. */
  public static void showRecovery(App app, java.awt.Component near, String key) {
    // The dialog is placed over the window that contains near, at 500×330.
    Ui.Dlg d = new Ui.Dlg(SwingUtilities.getWindowAncestor(near), 500, 330);
    JLabel k = new Ui.TLabel(key, 18, true, "txt");
    k.setFont(Theme.mono(18f));
    k.setHorizontalAlignment(SwingConstants.CENTER);
    Ui.Card kc = new Ui.Card(new java.awt.BorderLayout());
    kc.radius = 14;
    kc.fill = "card_h";
    kc.pad(16, 12, 16, 12);
    kc.add(k);
    JPanel body = Ui.clear(new java.awt.BorderLayout(0, 12));
    body.add(
        PagesB.SettingsPage.stackTitle("Your new recovery key", "Save it now — it can't be shown again."),
        java.awt.BorderLayout.NORTH);
    body.add(kc, java.awt.BorderLayout.CENTER);
    JPanel foot = Ui.clear(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 10, 0));
    Ui.Btn copy = new Ui.Btn("Copy", Ui.Style.GHOST).icon("copy");
    Ui.Btn done = new Ui.Btn("Done");
    // The toast is anchored to the dialog's content pane so it shows inside the dialog; Done only
    // disposes the dialog.
    copy.addActionListener(e -> app.copy(key, d.getContentPane(), "Recovery key copied"));
    done.addActionListener(e -> d.dispose());
    foot.add(copy);
    foot.add(done);
    body.add(foot, java.awt.BorderLayout.SOUTH);
    d.content(body);
    d.setVisible(true);
  }
}
