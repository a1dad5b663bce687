/*
 * Builds five Swing pages (activity logs, encrypted backup export and import, settings, security
 * and a dashboard overview) and the layout helpers they share for titled cards, settings rows,
 * vertical stacks and fixed spacers. Each page reads its state from app.cfg, Repo, Vault, Tracking
 * and app.bridge, then lays out cards top to bottom with addCard. Pages that override refresh
 * empty their body and rebuild it, and their handlers save a setting and call refresh again so
 * highlighted choices follow the new value. Slow work such as backups, update checks, vault
 * upgrades and password scans runs through app.task or app.bg, and each app.bg result returns to
 * the Swing thread through SwingUtilities.invokeLater.
 */
package app.safecookie.ui;

import app.safecookie.core.AppPaths;
import app.safecookie.core.Crypto;
import app.safecookie.core.Fernet;
import app.safecookie.core.Hardening;
import app.safecookie.core.Json;
import app.safecookie.core.Repo;
import app.safecookie.core.Tracking;
import app.safecookie.core.Vault;
import app.safecookie.core.Win;
import app.safecookie.net.Heartbeat;
import app.safecookie.net.Updater;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Remaining pages: logs, backup, settings, security and overview.
 */
public final class PagesB {

    /**
     * Private constructor: the class only groups the nested page classes and the static layout
     * helpers, so it is never instantiated.
     */
    private PagesB() {}

    // ── Shared layout helpers for Settings-style pages ───────────────────────

    /** A titled card section with an optional subtitle. */
    static Ui.Card section(String titleText, String subtext) {
        // The header goes in NORTH of a BorderLayout with a 12-pixel vertical gap, so callers
        // always add their content at BorderLayout.CENTER of the returned card.
        Ui.Card card = new Ui.Card(new BorderLayout(0, 12));
        card.pad(20, 22, 20, 22);
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The grid has one row when subtext is null and two when it is given, so a card without a
        // subtitle reserves no blank line under its title.
        JPanel head = Ui.clear(new GridLayout(subtext == null ? 1 : 2, 1, 0, 3));
        head.add(Ui.title(titleText, 15.5f));
        // Subtitles are wrapped at a width of 560 before they become a muted label, so long
        // descriptions break into lines instead of widening the card.
        if (subtext != null) head.add(Ui.muted(Ui.wrap(subtext, 560), 12f));
        card.add(head, BorderLayout.NORTH);
        return card;
    }

    /** A settings row: title + subtext on the left, control on the right. */
    static JPanel row(String titleText, String subtext, JComponent control) {
        // The text block is added without a constraint, so it lands in CENTER and takes the width
        // that the EAST control leaves over.
        JPanel row = Ui.clear(new BorderLayout(12, 0));
        row.setBorder(new javax.swing.border.EmptyBorder(6, 0, 6, 0));
        // The panel is created without a layout first because a BoxLayout must be given the
        // container it lays out.
        JPanel text = Ui.clear(null);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        JLabel t = Ui.label(titleText, 13.5f);
        // BoxLayout lines children up by alignmentX, so the title and subtitle both use 0 (left)
        // to keep a shared left edge.
        t.setAlignmentX(0);
        text.add(t);
        if (subtext != null) {
            // A two-pixel spacer separates the title from the subtitle only when there is a
            // subtitle.
            text.add(gap(2));
            JLabel s = Ui.muted(Ui.wrap(subtext, 440), 11.5f);
            s.setAlignmentX(0);
            text.add(s);
        }
        row.add(text);
        if (control != null) {
            // A GridBagLayout holding one child with default constraints keeps the control at its
            // preferred size and centres it vertically, so a toggle or button is not stretched to
            // the row's height.
            JPanel holder = Ui.clear(new GridBagLayout());
            holder.add(control);
            row.add(holder, BorderLayout.EAST);
        }
        return row;
    }

    /** Vertical stack that fills the section card's width. */
    static JPanel col(JComponent... items) {
        // Every item's alignmentX is overwritten with LEFT_ALIGNMENT, so whatever alignment the
        // caller set on an item is lost once it passes through col.
        JPanel p = Ui.clear(null);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        for (JComponent item : items) {
            item.setAlignmentX(Component.LEFT_ALIGNMENT);
            p.add(item);
        }
        return p;
    }

    /**
     * Fixed-height spacer for BoxLayout stacks: the preferred height and the maximum height are
     * both h, so the stack never stretches it, while the unbounded maximum width lets it span the
     * column. For example, gap(14) always stays 14 pixels tall.
     */
    static JPanel gap(int h) {
        JPanel p = Ui.clear(null);
        p.setPreferredSize(new Dimension(1, h));
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, h));
        p.setAlignmentX(0);
        return p;
    }

    /** Standard page skeleton — header + scrolling body; returns the body. */
    static Ui.VBox page(Pg pg, String eyebrow, String titleText, String subtitle, Runnable onRefresh) {
        // Replaces the page's layout with a header in NORTH and a scrolling VBox in CENTER. The
        // returned body is what callers fill, and onRefresh is passed on to the header.
        pg.setLayout(new BorderLayout());
        pg.add(Ui.pageHeader(eyebrow, titleText, subtitle, null, null, onRefresh), BorderLayout.NORTH);
        Ui.VBox body = new Ui.VBox();
        pg.add(Ui.scroll(body), BorderLayout.CENTER);
        return body;
    }

    /**
     * Every card is followed by a 14-pixel spacer, including the last one on the page, so card
     * spacing is the same throughout.
     */
    static void addCard(Ui.VBox body, JComponent card) {
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(card);
        body.add(gap(14));
    }

    // ── Logs ─────────────────────────────────────────────────────────────────

    public static final class LogsPage extends Pg {
        /**
         * One list instance is kept for the page's lifetime. refresh empties and refills it rather
         * than replacing it, so the scroll pane built in the constructor keeps showing it.
         */
        private final Ui.VBox list = new Ui.VBox();

        public LogsPage(App app) {
            super(app);
            setLayout(new BorderLayout());
            // The Clear button is handed to the page header as its action control instead of being
            // placed in the body.
            Ui.Btn clear = new Ui.Btn("Clear", Ui.Style.DANGER).size(100, 36);
            clear.addActionListener(e -> clear());
            add(Ui.pageHeader("Activity ", "Logs",
                "Every action SafeCookie performs is recorded in a daily log file.",
                null, clear, null), BorderLayout.NORTH);
            Ui.Card card = new Ui.Card(new BorderLayout());
            card.pad(8, 8, 8, 8);
            card.add(Ui.scroll(list));
            add(card, BorderLayout.CENTER);
            // Each log event schedules a full rebuild on the Swing thread through invokeLater, so
            // a listener call from any thread never touches Swing components directly.
            app.log.subscribe(ev -> SwingUtilities.invokeLater(this::refresh));
            refresh();
        }

        @Override
        public void refresh() {
            // Clearing first keeps repeated refreshes from stacking duplicate rows.
            list.removeAll();
            // The page asks app.log for 300 entries and renders them in the order they are
            // returned.
            List<Map<String, Object>> entries = app.log.entries(300);
            // With no entries, only a 50-pixel strut and a centred note are shown, because the
            // loop below then adds nothing.
            if (entries.isEmpty()) {
                list.add(Box.createVerticalStrut(50));
                JLabel e = emptyNote("No logs yet.");
                e.setAlignmentX(0.5f);
                list.add(e);
            }
            for (Map<String, Object> en : entries) {
                Ui.Card row = new Ui.Card(new BorderLayout(12, 0));
                row.radius = 12;
                row.fill = "bg";
                row.pad(9, 14, 9, 14);
                // Capping the row height at 56 stops the vertical box from stretching a few rows
                // to fill the visible area.
                row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 56));
                row.setAlignmentX(0);
                // An entry with no status counts as "ok" and gets the safe colour. Any other
                // status value, for example "error", gets the danger colour.
                String sev = "ok".equals(en.getOrDefault("status", "ok")) ? "safe_lt" : "dng_lt";
                row.add(chipDot(sev), BorderLayout.WEST);
                JPanel txt = Ui.clear(new GridLayout(2, 1, 0, 1));
                // The first line reads "action — service" and the second reads date and timestamp.
                // Json.str turns each field into text for display.
                txt.add(Ui.title(Json.str(en.get("action")) + "  —  " + Json.str(en.get("service")), 12.5f));
                txt.add(Ui.muted(Json.str(en.get("date")) + "   " + Json.str(en.get("ts")), 11f));
                row.add(txt);
                list.add(row);
                list.add(Box.createVerticalStrut(5));
            }
            // After removeAll and add, revalidate recomputes the layout and repaint redraws the
            // list, otherwise the old rows could stay on screen.
            list.revalidate();
            list.repaint();
        }

        /**
         * Small status dot: the component prefers 14×14 and paints a 10-pixel circle at x=2,
         * vertically centred by starting at height/2 − 5. For example, a height of 38 puts the
         * circle between y=14 and y=24.
         */
        static JComponent chipDot(String color) {
            return new JComponent() {
                {
                    setPreferredSize(new Dimension(14, 14));
                }

                @Override
                protected void paintComponent(Graphics g) {
                    Graphics2D g2 = Ui.aa(g);
                    g2.setColor(Theme.c(color));
                    g2.fillOval(2, getHeight() / 2 - 5, 10, 10);
                    g2.dispose();
                }
            };
        }

        /**
         * Deletion only runs after the user confirms. Only files in AppPaths.LOGS whose names are
         * four digits, dash, two digits, dash, two digits followed by ".log" are removed, so other
         * files in that folder stay.
         */
        private void clear() {
            if (!Ui.confirm(this, "Clear Logs", "Delete all log files?", "Delete", true)) return;
            // Try-with-resources closes the directory stream. A failed delete of one file is
            // ignored and the rest continue, and a failed listing is ignored too. refresh runs in
            // every case, so the list shows what is left.
            try (var s = java.nio.file.Files.list(AppPaths.LOGS)) {
                s.filter(p -> p.getFileName().toString().matches("\\d{4}-\\d{2}-\\d{2}\\.log"))
                 .forEach(p -> { try { java.nio.file.Files.delete(p); } catch (Exception ignored) {} });
            } catch (Exception ignored) {}
            refresh();
        }
    }

    // ── Backup ───────────────────────────────────────────────────────────────

    public static final class BackupPage extends Pg {
        public BackupPage(App app) {
            super(app);
            // The page has an empty eyebrow and no refresh callback, so it is built once in the
            // constructor.
            Ui.VBox body = PagesB.page(this, "", "Backup",
                "Export or import all your data with password protection.", null);

            // ── Export ───────────────────────────────────────────────────
            Ui.TPass exportPw = new Ui.TPass("Backup password (min. 8 characters)");
            Ui.TPass exportPw2 = new Ui.TPass("Repeat the password");
            Ui.Btn exportBtn = new Ui.Btn("Export backup…").icon("upload");
            exportBtn.size(190, 40);
            exportBtn.addActionListener(e -> {
                String pw = new String(exportPw.getPassword());
                // The length check runs before the save dialog opens, so a 7-character password is
                // rejected without asking for a file.
                if (pw.length() < 8) { toast("Use at least 8 characters for the backup password.", false); return; }
                if (!pw.equals(new String(exportPw2.getPassword()))) {
                    toast("The two passwords don't match.", false); return;
                }
                FileDialog fd = new FileDialog(app.frame, "Save backup", FileDialog.SAVE);
                // The suggested file name combines a fixed prefix, today's local date and the
                // .scbak extension.
                fd.setFile("safecookie-" + java.time.LocalDate.now() + ".scbak");
                fd.setVisible(true);
                // FileDialog.getFile returns null when the user cancels, which ends the export
                // with nothing written.
                if (fd.getFile() == null) return;
                // The .scbak extension is added only when missing: "mybackup" becomes
                // "mybackup.scbak", while "a.scbak" is kept as it is.
                Path dest = Path.of(fd.getDirectory(), fd.getFile().endsWith(".scbak") ? fd.getFile() : fd.getFile() + ".scbak");
                // Repo.exportBackup runs as an app.task job with a progress message. The second
                // callback empties both password fields and logs the destination file name.
                app.task(app.frame, "Encrypting your backup…", () -> Repo.exportBackup(pw, dest), () -> {
                    exportPw.setText(""); exportPw2.setText("");
                    app.log.log("Backup exported", dest.getFileName().toString());
                });
            });
            Ui.Card export = section("Export",
                "Everything — websites, cookie vaults, 2FA accounts, saved logins and settings — in one .scbak file, "
                + "encrypted with a password of your choice. It opens on any computer that knows the password.");
            export.add(col(PagesA.field("Password", exportPw), PagesA.field("Repeat password", exportPw2), exportBtn), BorderLayout.CENTER);
            addCard(body, export);

            // ── Import ───────────────────────────────────────────────────
            Ui.TPass importPw = new Ui.TPass("Backup password");
            Ui.TPass vaultPw = new Ui.TPass("Master password of the vault that made it");
            Ui.TField recovery = new Ui.TField("…or its recovery key");
            // One-element arrays hold the chosen paths so the button lambdas can change them,
            // because captured local variables must be effectively final.
            Path[] chosenBackup = new Path[1];
            Path[] chosenVaultJson = new Path[1];
            Ui.TLabel backupLabel = Ui.muted("No file chosen", 12f);
            Ui.TLabel vaultLabel = Ui.muted("Not needed if it was made with this vault", 11.5f);
            Ui.Btn chooseBackup = new Ui.Btn("Choose backup…", Ui.Style.GHOST).icon("download").size(180, 36);
            chooseBackup.addActionListener(e -> {
                FileDialog fd = new FileDialog(app.frame, "Choose a .scbak backup", FileDialog.LOAD);
                // The initial file name is set to a wildcard pattern for .scbak files.
                fd.setFile("*.scbak");
                fd.setVisible(true);
                if (fd.getFile() == null) return;
                chosenBackup[0] = Path.of(fd.getDirectory(), fd.getFile());
                backupLabel.setText(fd.getFile());
            });
            Ui.Btn chooseVault = new Ui.Btn("Old vault.json…", Ui.Style.GHOST).size(160, 32);
            chooseVault.addActionListener(e -> {
                FileDialog fd = new FileDialog(app.frame, "Choose the old vault.json", FileDialog.LOAD);
                fd.setFile("vault.json");
                fd.setVisible(true);
                if (fd.getFile() == null) return;
                chosenVaultJson[0] = Path.of(fd.getDirectory(), fd.getFile());
                vaultLabel.setText(fd.getFile());
            });
            Ui.Btn importBtn = new Ui.Btn("Import backup").icon("download");
            importBtn.size(190, 40);
            importBtn.addActionListener(e -> {
                // Only the backup file and backup password are required. The old-vault password
                // and recovery key matter only when an old vault.json was also chosen.
                if (chosenBackup[0] == null) { toast("Choose a backup file first.", false); return; }
                if (importPw.getPassword().length == 0) { toast("Enter the backup password.", false); return; }
                if (!Ui.confirm(this, "Import backup",
                    "Websites, vaults, 2FA accounts and saved logins in this app will be replaced by the backup's.",
                    "Import", false)) return;
                // All three field values are read on the Swing thread before the task starts, so
                // the background job never reads Swing components.
                String bpw = new String(importPw.getPassword());
                String vpw = new String(vaultPw.getPassword());
                String rk = recovery.getText().trim();
                // When an old vault.json was chosen, a legacy Fernet is first opened from its
                // master password or recovery key and passed to Repo.importBackup. An opening
                // failure becomes a two-element result whose first element is "0" and whose second
                // is the message, instead of an exception.
                app.task(app.frame, "Decrypting backup…", () -> {
                    Fernet migrate = null;
                    if (chosenVaultJson[0] != null) {
                        try {
                            // A blank recovery-key field is passed as null, so legacyFernet
                            // receives either a real key or nothing.
                            migrate = Repo.legacyFernet(chosenVaultJson[0], vpw, rk.isEmpty() ? null : rk);
                        } catch (app.safecookie.core.Vault.VaultError ex) {
                            return new String[]{"0", "The old vault couldn't be opened: " + ex.getMessage()};
                        }
                    }
                    // migrate stays null when no old vault.json was chosen, and then the import
                    // runs without re-sealing.
                    return Repo.importBackup(bpw, chosenBackup[0], migrate);
                }, () -> {
                    importPw.setText(""); vaultPw.setText("");
                    app.log.log("Backup imported", chosenBackup[0].getFileName().toString());
                });
            });
            Ui.Card imp = section("Import",
                "Restore a .scbak backup. Saved passwords and 2FA secrets inside a backup are sealed with the "
                + "key of the vault that made it — if this is a new vault (for example you came from the Python "
                + "version), also pick that old vault.json so they can be re-sealed for this one.");
            // The old-vault button and its label sit in one horizontal row, and the backup chooser
            // and its label in another, before both go into the import card's column.
            JPanel fileRow = Ui.hrow(10);
            fileRow.add(chooseVault); fileRow.add(vaultLabel);
            JPanel backupRow = Ui.hrow(12);
            backupRow.add(chooseBackup); backupRow.add(backupLabel);
            imp.add(col(backupRow, gap(10),
                PagesA.field("Backup password", importPw),
                Ui.muted("Only if the backup came from a different vault:", 11.5f), gap(6),
                fileRow, gap(8),
                PagesA.field("Its master password", vaultPw),
                PagesA.field("…or its recovery key", recovery),
                importBtn), BorderLayout.CENTER);
            addCard(body, imp);
        }

        private void toast(String msg, boolean ok) { Ui.toast(this, msg, ok); }
    }

    // ── Settings ─────────────────────────────────────────────────────────────

    public static final class SettingsPage extends Pg {
        public SettingsPage(App app) {
            super(app);
            Ui.VBox body = PagesB.page(this, "", "Settings",
                "Preferences and updates.", null);

            // ── Appearance ───────────────────────────────────────────────
            Ui.Card appearance = section("Appearance", "Choose how SafeCookie looks.");
            JPanel themeRow = Ui.hrow(14);
            // Two preview chips are added, dark first and light second. Each one switches the
            // theme when clicked.
            for (boolean dark : new boolean[]{true, false}) {
                themeRow.add(new ThemeChip(dark));
            }
            appearance.add(themeRow, BorderLayout.CENTER);
            addCard(body, appearance);

            // ── General ──────────────────────────────────────────────────
            Ui.Card general = section("General", null);
            // The toggle starts from the "startup" config value. Flipping it saves the value and
            // registers or removes the Windows start entry using the command built by
            // startupCommand.
            Ui.Toggle startup = new Ui.Toggle(Json.bool(app.cfg.get("startup")), on -> {
                app.saveCfg("startup", on);
                Win.setStartup(on, startupCommand());
            });
            // Screen capture protection counts as on unless the config holds exactly
            // Boolean.FALSE, so a missing key shows the toggle switched on.
            Ui.Toggle capture = new Ui.Toggle(
                !Boolean.FALSE.equals(app.cfg.get("capture_protection")), on -> {
                app.saveCfg("capture_protection", on);
                // app.shell can be null, so protection is reapplied only when a shell exists. The
                // saved setting still changes either way.
                if (app.shell != null) app.shell.applyCaptureProtection();
            });
            general.add(col(
                row("Start with Windows", "Launch SafeCookie when you sign in.", startup),
                row("Screen capture protection",
                    "Hides this window from screenshots and screen recording (Windows).", capture)
            ), BorderLayout.CENTER);
            addCard(body, general);

            // ── Privacy ──────────────────────────────────────────────────
            Ui.Card privacy = section("Privacy",
                "SafeCookie sends nothing about you unless you choose to.");
            // Turning the ping on starts Heartbeat right away. Turning it off calls stopAndForget,
            // matching the row text that says the random ID is deleted.
            Ui.Toggle heartbeat = new Ui.Toggle(Json.bool(app.cfg.get("heartbeat")), on -> {
                app.saveCfg("heartbeat", on);
                if (on) Heartbeat.start(); else Heartbeat.stopAndForget();
            });
            privacy.add(col(
                row("Anonymous usage ping (off by default)",
                    "Helps us count how many people really use SafeCookie. When on, a tiny message goes to "
                    + "api.usage-ping.example every 10 minutes while the app is open: a random install ID, a random "
                    + "session ID, the app version and the time. No name, email, IP-based profile, passwords, "
                    + "cookies, accounts, sites or files are ever included. Turn it off any time: it stops "
                    + "immediately and the random ID is deleted.", heartbeat)
            ), BorderLayout.CENTER);
            addCard(body, privacy);

            // ── Updates ──────────────────────────────────────────────────
            Ui.Card updates = section("Updates", "Version 2.6.0");
            // The label starts with a single space rather than an empty string, so it keeps one
            // line of height before the first check.
            Ui.TLabel result = Ui.muted(" ", 12f);
            Ui.Btn check = new Ui.Btn("Check for updates", Ui.Style.GHOST).icon("refresh").size(200, 36);
            check.addActionListener(e -> {
                result.setText("Checking…");
                // Updater.fetch runs on app.bg, off the Swing thread. Its result map is handled
                // inside invokeLater because Swing components must only be changed on the Swing
                // thread.
                app.bg.submit(() -> {
                    Map<String, Object> res = Updater.fetch();
                    SwingUtilities.invokeLater(() -> {
                        // There are three outcomes: "ok" false shows the error text, "available"
                        // true shows the new version and opens the update dialog, and anything
                        // else reports the latest version.
                        if (!Json.bool(res.get("ok"))) {
                            result.setText(Json.str(res.get("error")));
                        } else if (Json.bool(res.get("available"))) {
                            result.setText("Version " + res.get("latest") + " is available.");
                            showUpdate(res);
                            result.setText("Version " + res.get("latest") + " is available.");
                        } else {
                            result.setText("You're on the latest version.");
                        }
                    });
                });
            });
            JPanel updateRow = Ui.hrow(14);
            updateRow.add(check);
            updateRow.add(result);
            updates.add(updateRow, BorderLayout.CENTER);
            addCard(body, updates);

            // ── About ────────────────────────────────────────────────────
            Ui.Card about = section("About", null);
            about.add(col(
                Ui.muted("SafeCookie 2.6.0 — Your Privacy. Our Priority.", 12.5f),
                gap(4),
                Ui.muted(Json.str(app.cfg.get("dev_name")) + " · " + Json.str(app.cfg.get("dev_email")),
                    12f)
            ), BorderLayout.CENTER);
            addCard(body, about);
        }

        /**
         * Builds the command used to start the app at sign-in: the quoted path to javaw.exe under
         * java.home, the native-access flag and "-jar" with the quoted path of the code source.
         * The quotes keep paths containing spaces as single arguments. Any failure, for example a
         * location that is not a file URI, returns an empty string.
         */
        static String startupCommand() {
            try {
                Path jar = Path.of(SettingsPage.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                return "\"" + Path.of(System.getProperty("java.home"), "bin", "javaw.exe")
                    + "\" --enable-native-access=ALL-UNNAMED -jar \"" + jar + "\"";
            } catch (Exception ignored) {
                return "";
            }
        }

        /**
         * Builds the update dialog with a title and version line at the top, scrollable release
         * notes in the middle, and Later and Download buttons at the bottom.
         */
        private void showUpdate(Map<String, Object> res) {
            Ui.Dlg dlg = new Ui.Dlg(javax.swing.SwingUtilities.getWindowAncestor(this), 460, 360);
            JPanel b = Ui.clear(new BorderLayout(0, 10));
            b.add(stackTitle(Json.str(res.get("title")),
                "You have " + res.get("current") + " · latest " + res.get("latest")), BorderLayout.NORTH);
            StringBuilder notes = new StringBuilder();
            // Features become "• " lines, fixes become "• Fix: " lines, and free-form notes follow
            // after a blank line. For example, features [a] and fixes [b] give "• a\n• Fix: b\n".
            for (Object f : Json.asList(res.get("features"))) notes.append("• ").append(f).append('\n');
            for (Object f : Json.asList(res.get("fixes"))) notes.append("• Fix: ").append(f).append('\n');
            if (!Json.str(res.get("notes")).isEmpty()) notes.append('\n').append(res.get("notes"));
            // When none of the three sources adds any text, the label shows "No release notes."
            // instead.
            JLabel words = new JLabel(Ui.wrap(notes.length() == 0 ? "No release notes." : notes.toString(), 380)) {
                {
                    setForeground(Theme.c("txt2"));
                    setFont(Theme.font(12.5f));
                    setVerticalAlignment(SwingConstants.TOP);
                }

                // Always follows the current theme's text colour.
                @Override
                public Color getForeground() {
                    return Theme.c("txt2");
                }
            };
            b.add(Ui.scroll(words), BorderLayout.CENTER);
            JPanel bar = Ui.clear(new FlowLayout(FlowLayout.RIGHT, 10, 0));
            Ui.Btn later = new Ui.Btn("Later", Ui.Style.GHOST);
            Ui.Btn download = new Ui.Btn("Download");
            later.addActionListener(e -> dlg.dispose());
            download.addActionListener(e -> {
                try {
                    // The "url" field is opened when present, and otherwise "folder". If the
                    // browser cannot be opened, a toast appears in the dialog, and the dialog is
                    // closed either way.
                    String url = Json.str(res.get("url"));
                    java.awt.Desktop.getDesktop().browse(URI.create(url.isEmpty()
                        ? Json.str(res.get("folder")) : url));
                } catch (Exception ex) {
                    Ui.toast(dlg.getContentPane(), "Couldn't open the browser.", false);
                }
                dlg.dispose();
            });
            bar.add(later);
            bar.add(download);
            b.add(bar, BorderLayout.SOUTH);
            dlg.content(b);
            dlg.setVisible(true);
        }

        /**
         * A two-row grid with a 19-point title above a 12-point muted subtitle, used as the
         * heading of the update dialog.
         */
        static JPanel stackTitle(String t, String sub) {
            JPanel p = Ui.clear(new GridLayout(2, 1, 0, 3));
            p.add(Ui.title(t, 19f));
            p.add(Ui.muted(sub, 12f));
            return p;
        }

        /** The mini app-window preview chip used by the theme picker. */
        final class ThemeChip extends JComponent {
            private final boolean dark;

            ThemeChip(boolean dark) {
                this.dark = dark;
                setPreferredSize(new Dimension(150, 96));
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // A click saves the chosen base theme, switches Theme straight away and
                        // repaints the main frame when one exists, so the whole window picks up
                        // the new colours.
                        app.saveCfg("theme_base", dark ? "dark" : "light");
                        Theme.set(dark);
                        if (app.frame != null) app.frame.repaint();
                    }
                });
            }

            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = Ui.aa(g);
                // A chip counts as selected when the active theme's darkness matches its own.
                boolean selected = Theme.isDark() == dark;
                // The preview is drawn with the chip's own palette rather than the active one, so
                // each chip always shows its theme. Only the outline uses the active theme's
                // colours.
                Map<String, Color> p = dark ? Theme.DARK : Theme.LIGHT;
                // One is subtracted from the width and height so the outline drawn at (0,0,w,h)
                // stays inside the component's bounds.
                int w = getWidth() - 1, h = getHeight() - 1;
                g2.setColor(p.get("bg"));
                g2.fillRoundRect(0, 0, w, h, 16, 16);
                g2.setColor(p.get("sidebar"));
                g2.fillRoundRect(0, 0, 38, h, 16, 16);
                // The rectangle from x=20 to x=38 covers the sidebar's right-hand rounded corners,
                // leaving only its left corners rounded against the chip's outline.
                g2.fillRect(20, 0, 18, h);
                g2.setColor(p.get("card"));
                // Two card bars, each 26 pixels tall, start at x=48 and y=14 and y=48, with width
                // w−60 leaving a 12-pixel right margin. At the preferred width of 150, w is 149,
                // so each bar ends at x=137.
                g2.fillRoundRect(48, 14, w - 60, 26, 8, 8);
                g2.fillRoundRect(48, 48, w - 60, 26, 8, 8);
                g2.setColor(p.get("accent"));
                g2.fillRoundRect(8, 16, 22, 6, 4, 4);
                // The selected chip gets a 2.4-pixel accent outline, and the others a 1-pixel
                // border2 outline.
                g2.setStroke(new java.awt.BasicStroke(selected ? 2.4f : 1f));
                g2.setColor(selected ? Theme.c("accent") : Theme.c("border2"));
                g2.drawRoundRect(0, 0, w, h, 16, 16);
                g2.setFont(Theme.bold(11f));
                g2.setColor(p.get("txt"));
                // The name baseline at y=62 sits inside the second card bar, which spans y=48 to
                // y=74.
                g2.drawString(dark ? "Dark" : "Light", 52, 62);
                g2.dispose();
            }
        }
    }

    // ── Security ─────────────────────────────────────────────────────────────

    public static final class SecurityPage extends Pg {
        /**
         * The body is created once. refresh empties and rebuilds it, so every card shows current
         * vault, PIN, pairing and tracking state.
         */
        private final Ui.VBox body;

        public SecurityPage(App app) {
            super(app);
            body = PagesB.page(this, "", "Security",
                "Master password, browser login PIN, tracking protection, and encryption.", null);
            refresh();
        }

        @Override
        public void refresh() {
            // Handlers across the page call refresh after a change, so highlighted buttons and
            // status labels are rebuilt from the new values instead of being patched one by one.
            body.removeAll();
            build();
            body.revalidate();
            body.repaint();
        }

        @SuppressWarnings("unchecked")
        private void build() {
            // ── Encryption (transparency) ────────────────────────────────
            String[] status = Vault.encryptionStatus();
            Ui.Card enc = section("Encryption", null);
            enc.add(col(
                row(status[0], status[1], null),
                row("Key derivation",
                    "Your master password is stretched with Argon2id (64 MiB, 3 passes) before it can unlock anything.", null)
            ), BorderLayout.CENTER);
            addCard(body, enc);

            // ── Master password + recovery ───────────────────────────────
            Ui.Card pw = section("Master password",
                "Unlocks SafeCookie. If you forget it, only the recovery key can open your vault.");
            JPanel pwBtns = Ui.hrow(12);
            Ui.Btn changeBtn = new Ui.Btn("Change password", Ui.Style.GHOST).icon("key").size(190, 36);
            Ui.Btn recoveryBtn = new Ui.Btn("New recovery key", Ui.Style.GHOST).icon("lock").size(190, 36);
            changeBtn.addActionListener(e -> changePassword());
            recoveryBtn.addActionListener(e -> newRecovery());
            pwBtns.add(changeBtn);
            pwBtns.add(recoveryBtn);
            pw.add(pwBtns, BorderLayout.CENTER);
            addCard(body, pw);

            // ── Memory & process hardening ───────────────────────────────
            Ui.Card mem = section("Memory & key protection",
                "While SafeCookie is unlocked its keys live in sealed, constantly re-masked memory and every "
                + "saved item stays encrypted in RAM. Locking wipes all of it.");
            JPanel lockRow = Ui.hrow(8);
            // The button whose minutes equal the current setting is drawn PRIMARY. A stored value
            // outside 0, 5, 15, 30 and 60, for example 20, leaves no button highlighted.
            int cur = app.autolockMinutes();
            for (int m : new int[]{0, 5, 15, 30, 60}) {
                Ui.Btn b = new Ui.Btn(m == 0 ? "Never" : m + " min",
                    m == cur ? Ui.Style.PRIMARY : Ui.Style.GHOST).size(84, 32);
                // Saving and then refreshing moves the PRIMARY highlight to the clicked button.
                b.addActionListener(e -> { app.saveCfg("autolock_min", m); refresh(); });
                lockRow.add(b);
            }
            // Lock-on-hide is off unless the config holds exactly Boolean.TRUE, so a missing key
            // shows it switched off.
            Ui.Toggle lockHidden = new Ui.Toggle(
                Boolean.TRUE.equals(app.cfg.get("lock_on_hide")), on -> app.saveCfg("lock_on_hide", on));
            // Encrypted-only mode counts as on unless the config holds exactly Boolean.FALSE. Each
            // change is also written to the activity log.
            Ui.Toggle requireEnc = new Ui.Toggle(
                !Boolean.FALSE.equals(app.cfg.get("bridge_require_enc")), on -> {
                app.saveCfg("bridge_require_enc", on);
                app.log.log("Encrypted extension channel " + (on ? "required" : "optional"), "Extension");
            });
            // The toggle reads and writes Hardening's own setting rather than app.cfg, and the
            // toast tells the user it only takes effect on the next start.
            Ui.Toggle procHarden = new Ui.Toggle(Hardening.processProtectionEnabled(), on -> {
                Hardening.setProcessProtection(on);
                Ui.toast(this, "Takes effect the next time SafeCookie starts.", true);
            });
            mem.add(col(
                Ui.muted("Lock automatically after no activity (the app or the browser extension):", 12f),
                gap(6), lockRow,
                gap(8),
                row("Lock when hidden to the tray",
                    "Closing the window to the tray also locks the vault (the extension then waits for you to unlock).",
                    lockHidden),
                row("Encrypted extension channel only",
                    "Refuse the old signed-but-readable link: everything between the extension and this app is AES-256-GCM encrypted.",
                    requireEnc),
                row("Protect SafeCookie's memory from other programs",
                    "Windows: other programs can't open this process to read or edit its memory (applies at next start).",
                    procHarden)
            ), BorderLayout.CENTER);
            addCard(body, mem);

            // ── Stronger key derivation (v3 + Strong preset) ─────────────
            Ui.Card adv = section("Stronger encryption", null);
            // The two flags pick one of three texts: older format, device key without Strong, or
            // both already active.
            boolean v3 = Vault.isV3();
            boolean strong = Vault.isStrong();
            JPanel advBody = Ui.clear(null);
            advBody.setLayout(new BoxLayout(advBody, BoxLayout.Y_AXIS));
            Ui.TLabel advInfo = Ui.muted(Ui.wrap(
                !v3 ? "This vault uses the older format. Upgrading adds a device key (data/device.key): someone who copies only vault.json can't even try passwords."
                    : !strong ? "Device key is active. “Strong” makes every password guess 4× more expensive (256 MiB of memory, 4 passes)."
                    : "Device key active and Strong key stretching (256 MiB · 4 passes) — nothing more to do.", 560), 12.5f);
            advInfo.setAlignmentX(0);
            advBody.add(advInfo);
            advBody.add(gap(10));
            // The upgrade button is shown only while Strong is not active. Its label depends on
            // v3, but upgradeDialog always asks Vault for the STRONG preset.
            if (!strong) {
                Ui.Btn upgrade = new Ui.Btn(
                    v3 ? "Switch to Strong" : "Upgrade encryption",
                    Ui.Style.GHOST).icon("shield").size(210, 36);
                upgrade.setAlignmentX(0);
                upgrade.addActionListener(e -> upgradeDialog(v3));
                JPanel ubtn = Ui.hrow(0);
                ubtn.add(upgrade);
                advBody.add(ubtn);
                advBody.add(gap(8));
            }
            Ui.TLabel keyHint = Ui.muted(Ui.wrap(
                "Back up data/device.key together with your data. Without it only the recovery key opens the vault (that works on any PC).", 560), 11.5f);
            keyHint.setAlignmentX(0);
            advBody.add(keyHint);
            adv.add(advBody, BorderLayout.CENTER);
            addCard(body, adv);

            // ── Browser login PIN ────────────────────────────────────────
            Ui.Card pin = section("Browser login PIN",
                "The extension's “log me in” prompt asks for this 6-digit PIN. Three wrong tries lock it for "
                + "10 minutes. Saved passwords always need the PIN.");
            // The pin_set flag decides the label text, the label colour and the button text, so
            // all three agree.
            Map<String, Object> pinStatus = Repo.pinStatus();
            Ui.TLabel pinLbl = Ui.label(Json.bool(pinStatus.get("pin_set")) ? "PIN is set" : "No PIN yet",
                13f, true, Json.bool(pinStatus.get("pin_set")) ? "safe_lt" : "dng_lt");
            Ui.Btn pinBtn = new Ui.Btn(Json.bool(pinStatus.get("pin_set")) ? "Change PIN" : "Set PIN")
                .size(130, 36);
            pinBtn.addActionListener(e -> setPin());
            JPanel pinRow = Ui.hrow(14);
            pinRow.add(pinBtn);
            pinRow.add(pinLbl);
            JPanel rem = Ui.hrow(8);
            // The button equal to the current remember time is drawn PRIMARY. 0 is labelled
            // "Always ask".
            int remCur = Repo.rememberMinutes();
            for (int m : new int[]{0, 5, 10, 15}) {
                Ui.Btn b = new Ui.Btn(m == 0 ? "Always ask" : m + " min",
                    m == remCur ? Ui.Style.PRIMARY : Ui.Style.GHOST).size(96, 32);
                // Repo stores the remember time directly, and refresh then moves the highlight.
                b.addActionListener(e -> { Repo.rememberSet(m); refresh(); });
                rem.add(b);
            }
            pin.add(col(pinRow, gap(10),
                Ui.muted("Skip the PIN for cookie logins after a correct entry:", 12f), gap(6), rem), BorderLayout.CENTER);
            addCard(body, pin);

            // ── Extension pairing ────────────────────────────────────────
            Ui.Card pair = section("Extension pairing",
                "Type this code into the SafeCookie browser extension. Only a paired extension can talk to "
                + "the app. Resetting it disconnects every browser.");
            // The code label is filled once at build time. Copy reads Repo.pairCode() again when
            // clicked, and the label only changes when refresh rebuilds it.
            JLabel code = new Ui.TLabel(Repo.pairCode(), 15f, true, "txt");
            code.setFont(Theme.mono(15f));
            Ui.Btn copy = new Ui.Btn("Copy", Ui.Style.GHOST).icon("copy").size(110, 34);
            Ui.Btn reset = new Ui.Btn("Reset", Ui.Style.GHOST).icon("refresh").size(110, 34);
            copy.addActionListener(e -> app.copy(Repo.pairCode(), this, "Pairing code copied"));
            reset.addActionListener(e -> {
                if (Ui.confirm(this, "Reset pairing",
                    "The old code stops working immediately. Continue?", "Reset", true)) {
                    // After a confirmed reset, refresh rebuilds the card so the label shows the
                    // code returned by Repo.pairCode() after pairReset.
                    app.bridge.pairReset();
                    app.log.log("Pairing reset", "Extension");
                    refresh();
                }
            });
            JPanel pairRow = Ui.hrow(14);
            pairRow.add(code);
            pairRow.add(copy);
            pairRow.add(reset);
            pair.add(pairRow, BorderLayout.CENTER);
            addCard(body, pair);

            // ── Tracking & ad protection ─────────────────────────────────
            Map<String, Object> t = Tracking.settings(app.cfg);
            Ui.Card tp = section("Tracking & ad protection",
                "SafeCookie's own blocklist — no third-party lists. The browser extension does the blocking.");
            tp.add(col(
                row("Tracking protection", "Blocks trackers and watches for tracking attempts.",
                    tog("master_tracking", t)),
                row("Ad blocking", "Blocks known advertising networks.", tog("master_ads", t)),
                row("Block analytics", null, cat("analytics", t)),
                row("Block social trackers", null, cat("social", t)),
                row("Block fingerprinting", null, cat("fingerprinting", t)),
                row("Block cryptominers", null, cat("cryptomining", t)),
                row("Block content trackers", "May break some sites.", cat("content", t)),
                row("Auto-update the blocklist", "Checks once a day.", tog("auto_update", t))
            ), BorderLayout.CENTER);
            addCard(body, tp);

            Map<String, Object> meta = Tracking.meta();
            Ui.Card list = section("Blocklist", null);
            // The count is formatted with grouping, so 12345 becomes "12,345". A missing revision
            // shows "-", and the "extension synced" suffix appears only when the bridge's tracking
            // status has an "at" value.
            Ui.TLabel listInfo = Ui.muted(String.format("%,d domains · revision %s",
                Tracking.count(), meta.getOrDefault("rev", "-"))
                + (app.bridge.tpStatus.get("at") != null
                   ? " · extension synced" : ""), 12.5f);
            Ui.Btn updBtn = new Ui.Btn("Update now", Ui.Style.GHOST).icon("refresh").size(150, 34);
            // Tracking.update runs as an app.task job. Its completion callback tells the bridge
            // that tracking changed and rebuilds the page with the new count and revision.
            updBtn.addActionListener(e -> app.task(app.frame, "Updating the blocklist…",
                Tracking::update, () -> { app.bridge.tpChanged(); refresh(); }));
            JPanel updRow = Ui.hrow(14);
            updRow.add(updBtn);
            updRow.add(listInfo);
            list.add(updRow, BorderLayout.CENTER);
            addCard(body, list);

            // The summary supplies four counters, each shown by stat as a grouped number with 0
            // for a missing value.
            Map<String, Object> ev = app.bridge.tpEvents.summary();
            Ui.Card evCard = section("Tracker activity (this session)", null);
            JPanel stats = Ui.clear(new GridLayout(1, 4, 12, 0));
            stats.add(stat("Blocked", ev.get("blocked")));
            stats.add(stat("Detected", ev.get("detected")));
            stats.add(stat("Trackers", ev.get("trackers")));
            stats.add(stat("Pages", ev.get("pages")));
            JPanel recent = Ui.clear(null);
            recent.setLayout(new BoxLayout(recent, BoxLayout.Y_AXIS));
            // The page asks for 8 recent events. Only an action equal to "blocked" shows "Blocked"
            // in the safe colour, and every other action shows "Seen".
            for (Map<String, Object> r : app.bridge.tpEvents.recent(8)) {
                JPanel line = row(Json.str(r.get("domain")),
                    Json.str(r.get("company"))
                        + (Json.str(r.get("page")).isEmpty() ? "" : " · on " + Json.str(r.get("page"))),
                    Ui.label("blocked".equals(r.get("action")) ? "Blocked" : "Seen", 12f, true,
                        "blocked".equals(r.get("action")) ? "safe_lt" : "txt2"));
                line.setAlignmentX(0);
                recent.add(line);
            }
            evCard.add(col(stats, gap(8), recent), BorderLayout.CENTER);
            addCard(body, evCard);
        }

        private JComponent stat(String label, Object value) {
            Ui.Card c = new Ui.Card(new GridLayout(2, 1, 0, 2));
            c.radius = 14;
            c.fill = "card_h";
            c.pad(12, 14, 12, 14);
            // The value is parsed with a default of 0 and printed with thousands separators, so
            // 1500 shows as "1,500".
            c.add(Ui.title(String.format("%,d", Json.lng(value, 0)), 20f));
            c.add(Ui.muted(label, 11.5f));
            return c;
        }

        /**
         * Toggle for a top-level tracking key. Its start state comes from the snapshot t, and a
         * change goes through Tracking.commit with a mutator that writes the key into the config.
         */
        private Ui.Toggle tog(String key, Map<String, Object> t) {
            return new Ui.Toggle(Json.bool(t.get(key)),
                on -> Tracking.commit(app.cfg, app.bridge, cfg -> cfg.put(key, on)));
        }

        /**
         * Toggle for one category. It reads from the snapshot's "categories" map and commits a
         * mutator that writes into the "categories" map of app.cfg.
         */
        private Ui.Toggle cat(String key, Map<String, Object> t) {
            return new Ui.Toggle(Json.bool(Json.asMap(t.get("categories")).get(key)),
                on -> Tracking.commit(app.cfg, app.bridge,
                    cfg -> Json.asMap(cfg.get("categories")).put(key, on)));
        }

        /** Upgrades the vault's key derivation to v3 / Strong. */
        private void upgradeDialog(boolean alreadyDevice) {
            // The alreadyDevice flag only changes the dialog title. The Upgrade action always
            // requests the STRONG preset, which also covers adding the device key.
            Ui.Dlg dlg = new Ui.Dlg(javax.swing.SwingUtilities.getWindowAncestor(this), 460, 330);
            Ui.TPass pw = new Ui.TPass("Master password");
            JPanel b = Ui.clear(new BorderLayout(0, 8));
            b.add(col(
                Ui.title(alreadyDevice ? "Switch to Strong" : "Upgrade encryption", 19f),
                Ui.muted(Ui.wrap(
                    "Takes a few seconds and needs about 256 MiB of free memory. Your data and recovery key stay "
                    + "valid; a copy of the old vault file is kept as vault.json.bak.", 400), 12f)), BorderLayout.NORTH);
            b.add(col(gap(8), PagesA.field("Master password", pw)), BorderLayout.CENTER);
            JPanel btns = Ui.clear(new FlowLayout(FlowLayout.RIGHT, 10, 0));
            Ui.Btn cancel = new Ui.Btn("Cancel", Ui.Style.GHOST);
            Ui.Btn go = new Ui.Btn("Upgrade");
            cancel.addActionListener(e -> dlg.dispose());
            go.addActionListener(e -> {
                // The password is read on the Swing thread, and the button is disabled and
                // relabelled so it cannot start a second upgrade while the first runs.
                // Vault.upgrade then runs on app.bg.
                char[] p = pw.getPassword();
                go.setEnabled(false);
                go.setText("Working…");
                app.bg.submit(() -> {
                    String err = null;
                    try {
                        Vault.upgrade(p, Vault.Preset.STRONG);
                    } catch (Vault.VaultError ex) {
                        err = ex.getMessage();
                    } finally {
                        // The finally block wipes the password array whether the upgrade succeeds
                        // or fails.
                        Crypto.wipe(p);
                    }
                    // The error is copied into a final local because the invokeLater lambda can
                    // only capture effectively final variables.
                    final String msg = err;
                    // Back on the Swing thread, a failure re-enables the button and shows the
                    // message inside the dialog. Success logs the upgrade, closes the dialog and
                    // refreshes the page so the card shows the Strong state.
                    SwingUtilities.invokeLater(() -> {
                        if (msg != null) {
                            go.setEnabled(true);
                            go.setText("Upgrade");
                            Ui.toast(dlg.getContentPane(), msg, false);
                        } else {
                            app.log.log("Encryption upgraded", "Vault");
                            dlg.dispose();
                            refresh();
                            Ui.toast(this, "✓  Encryption upgraded.", true);
                        }
                    });
                });
            });
            btns.add(cancel);
            btns.add(go);
            b.add(btns, BorderLayout.SOUTH);
            dlg.content(b);
            dlg.setVisible(true);
        }

        /**
         * Unlike the upgrade, the password change runs directly in the click handler on the Swing
         * thread, so the dialog waits for Vault.changePassword to return.
         */
        private void changePassword() {
            Ui.Dlg dlg = new Ui.Dlg(javax.swing.SwingUtilities.getWindowAncestor(this), 440, 400);
            Ui.TPass cur = new Ui.TPass("Current password");
            Ui.TPass n1 = new Ui.TPass("New password (min. 10 characters)");
            Ui.TPass n2 = new Ui.TPass("Repeat the new password");
            JPanel b = Ui.clear(new BorderLayout(0, 8));
            b.add(Ui.title("Change master password", 19f), BorderLayout.NORTH);
            b.add(col(gap(8), PagesA.field("Current password", cur), PagesA.field("New password", n1),
                PagesA.field("Repeat", n2)), BorderLayout.CENTER);
            JPanel btns = Ui.clear(new FlowLayout(FlowLayout.RIGHT, 10, 0));
            Ui.Btn cancel = new Ui.Btn("Cancel", Ui.Style.GHOST);
            Ui.Btn ok = new Ui.Btn("Change");
            cancel.addActionListener(e -> dlg.dispose());
            ok.addActionListener(e -> {
                // All three arrays are created before the try, so the finally block can wipe each
                // one even after the early mismatch return, because a return inside try still runs
                // finally.
                char[] oldPw = cur.getPassword(), newPw = n1.getPassword(), repeatPw = n2.getPassword();
                try {
                    // Only the match between the two new passwords is checked here. Any other rule
                    // is left to Vault.changePassword, whose VaultError message is shown in the
                    // dialog.
                    if (!Arrays.equals(newPw, repeatPw)) {
                        Ui.toast(dlg.getContentPane(), "The new passwords don't match.", false);
                        return;
                    }
                    Vault.changePassword(oldPw, newPw);
                    app.log.log("Master password changed", "Vault");
                    dlg.dispose();
                    Ui.toast(this, "✓  Master password changed.", true);
                } catch (Vault.VaultError ex) {
                    Ui.toast(dlg.getContentPane(), ex.getMessage(), false);
                } finally {
                    Crypto.wipe(oldPw);
                    Crypto.wipe(newPw);
                    Crypto.wipe(repeatPw);
                }
            });
            btns.add(cancel);
            btns.add(ok);
            b.add(btns, BorderLayout.SOUTH);
            dlg.content(b);
            dlg.setVisible(true);
        }

        /**
         * Asks for the master password and asks Vault for a new recovery key. On success the
         * dialog is closed before Gate.showRecovery displays the key. On failure the message
         * appears in the dialog, and the password array is wiped in both cases.
         */
        private void newRecovery() {
            Ui.Dlg dlg = new Ui.Dlg(javax.swing.SwingUtilities.getWindowAncestor(this), 440, 280);
            Ui.TPass pw = new Ui.TPass("Master password");
            JPanel b = Ui.clear(new BorderLayout(0, 8));
            b.add(col(
                Ui.title("New recovery key", 19f),
                Ui.muted(Ui.wrap("This replaces your old recovery key — the old one stops working.", 380), 12f)),
                BorderLayout.NORTH);
            b.add(col(gap(8), PagesA.field("Master password", pw)), BorderLayout.CENTER);
            JPanel btns = Ui.clear(new FlowLayout(FlowLayout.RIGHT, 10, 0));
            Ui.Btn cancel = new Ui.Btn("Cancel", Ui.Style.GHOST);
            Ui.Btn ok = new Ui.Btn("Create");
            cancel.addActionListener(e -> dlg.dispose());
            ok.addActionListener(e -> {
                char[] p = pw.getPassword();
                try {
                    String key = Vault.newRecovery(p);
                    dlg.dispose();
                    Gate.showRecovery(app, this, key);
                    app.log.log("Recovery key renewed", "Vault");
                } catch (Vault.VaultError ex) {
                    Ui.toast(dlg.getContentPane(), ex.getMessage(), false);
                } finally {
                    Crypto.wipe(p);
                }
            });
            btns.add(cancel);
            btns.add(ok);
            b.add(btns, BorderLayout.SOUTH);
            dlg.content(b);
            dlg.setVisible(true);
        }

        /**
         * The entered PIN goes straight to Repo.pinSet, which returns an array: "1" in the first
         * element means success, and otherwise the second element is the message shown. Success
         * logs the change, closes the dialog and refreshes so the card shows "Change PIN".
         */
        @SuppressWarnings("unchecked")
        private void setPin() {
            Ui.Dlg dlg = new Ui.Dlg(javax.swing.SwingUtilities.getWindowAncestor(this), 400, 290);
            Ui.TPass pinField = new Ui.TPass("6 digits");
            JPanel b = Ui.clear(new BorderLayout(0, 8));
            b.add(col(Ui.title("Browser login PIN", 19f), Ui.muted("Exactly 6 digits.", 12f)),
                BorderLayout.NORTH);
            b.add(col(gap(8), PagesA.field("New PIN", pinField)), BorderLayout.CENTER);
            JPanel btns = Ui.clear(new FlowLayout(FlowLayout.RIGHT, 10, 0));
            Ui.Btn cancel = new Ui.Btn("Cancel", Ui.Style.GHOST);
            Ui.Btn ok = new Ui.Btn("Save");
            cancel.addActionListener(e -> dlg.dispose());
            ok.addActionListener(e -> {
                String[] res = Repo.pinSet(new String(pinField.getPassword()));
                if (res[0].equals("1")) {
                    app.log.log("Browser PIN set", "Extension");
                    dlg.dispose();
                    refresh();
                } else {
                    Ui.toast(dlg.getContentPane(), res[1], false);
                }
            });
            btns.add(cancel);
            btns.add(ok);
            b.add(btns, BorderLayout.SOUTH);
            dlg.content(b);
            dlg.setVisible(true);
        }
    }

    // ── Overview (dashboard) ─────────────────────────────────────────────────

    public static final class OverviewPage extends Pg {
        private final Ui.VBox body;

        public OverviewPage(App app) {
            super(app);
            body = PagesB.page(this, "Security ", "Overview",
                "What needs your attention. Click a tile for details.", null);
            refresh();
        }

        @Override
        @SuppressWarnings("unchecked")
        public void refresh() {
            body.removeAll();
            // Each tile is an Object[]: an icon name, a title, a description, a Boolean status and
            // a navigation target that may be null. tile reads elements 1 to 4.
            List<Object[]> items = new ArrayList<>();
            // A missing bridge counts as not connected instead of causing a NullPointerException.
            boolean browserOk = app.bridge != null && app.bridge.connected();
            items.add(new Object[]{"globe", "Browser extension",
                browserOk ? "Connected and paired." : "Not connected — open your browser with the SafeCookie extension.",
                browserOk, "Security"});
            boolean pinOk = Repo.pinIsSet();
            items.add(new Object[]{"lock", "Browser login PIN",
                pinOk ? "A PIN protects your browser logins." : "Set a 6-digit PIN so the extension can log you in safely.",
                pinOk, "Security"});

            // A missing or empty "pw_health" means no scan has been run. The tile is green only
            // after a scan finds zero weak and zero reused. For example, 2 weak and 1 reused group
            // shows "2 weak · 1 reused group(s)."
            Map<String, Object> health = Json.asMap(app.cfg.get("pw_health"));
            boolean scanned = !health.isEmpty();
            int weakN = Json.asList(health.get("weak")).size(), reusedN = Json.asList(health.get("reused")).size();
            boolean healthOk = scanned && weakN + reusedN == 0;
            // The password-health tile has a null navigation target, so it is not clickable. Its
            // details are in the health card further down the same page.
            items.add(new Object[]{"key", "Password health",
                scanned ? (weakN + reusedN == 0 ? "No weak or reused passwords."
                    : weakN + " weak · " + reusedN + " reused group(s).") : "Not scanned yet — run a scan below.",
                healthOk, null});
            // Counts the saved sessions whose state is exactly "expired". The tile is green only
            // when that count is 0.
            long expired = Repo.sessionsOverview(app.cfg).stream().filter(x -> "expired".equals(x.get("state"))).count();
            items.add(new Object[]{"cookie", "Saved sessions",
                expired == 0 ? "All saved sessions look valid."
                    : expired + " saved session(s) have ended. Log in again in your browser, then press Pull Cookies.",
                expired == 0, "Cookie Manager"});
            // The effective settings are derived from the stored ones, and the tile is green only
            // when both tracker blocking and ad blocking are on.
            Map<String, Object> tracking = Tracking.effective(Tracking.settings(app.cfg));
            boolean trackOk = Json.bool(tracking.get("tracker_block")) && Json.bool(tracking.get("ad_block"));
            items.add(new Object[]{"shield", "Tracking & ad protection",
                trackOk ? "Tracker and ad blocking are on." : "Some protection is switched off.", trackOk, "Security"});
            // The tile is green once at least one 2FA account exists.
            int nTotp = Repo.load2fa().size();
            items.add(new Object[]{"shield", "2FA Authenticator",
                nTotp == 0 ? "No 2FA accounts yet." : nTotp + " account(s) generating codes.", nTotp > 0, "Authenticator"});

            Ui.Grid grid = new Ui.Grid(3, 14, 124);
            // Tiles are added in list order, so the grid shows extension, PIN, password health,
            // sessions, tracking and then 2FA.
            for (Object[] it : items) grid.add(tile(it));
            grid.setAlignmentX(0);
            body.add(grid);
            body.add(PagesB.gap(16));
            // The health card is rebuilt on every refresh, which also replaces a Scan button that
            // was disabled during a scan.
            body.add(healthCard());
            body.add(PagesB.gap(10));
            body.revalidate();
            body.repaint();
        }

        /** Local password-health scan card: reused + weak, with the logins involved. */
        @SuppressWarnings("unchecked")
        private JComponent healthCard() {
            Ui.Card card = section("Password health",
                "Checks your saved logins for weak and reused passwords — entirely on this PC, nothing is sent anywhere.");
            // The card re-reads "pw_health" itself instead of sharing the map used by the tile in
            // refresh.
            Map<String, Object> data = Json.asMap(app.cfg.get("pw_health"));
            JPanel col = Ui.clear(null);
            col.setLayout(new javax.swing.BoxLayout(col, javax.swing.BoxLayout.Y_AXIS));

            Ui.Btn scan = new Ui.Btn("Scan now", Ui.Style.GHOST).size(150, 34);
            // The button is disabled and relabelled, then Repo.pwHealthRun runs on app.bg and
            // refresh is scheduled on the Swing thread. The rebuilt card brings a fresh, enabled
            // button.
            scan.addActionListener(e -> {
                scan.setEnabled(false);
                scan.setText("Scanning…");
                app.bg.submit(() -> {
                    Repo.pwHealthRun(app.cfg);
                    javax.swing.SwingUtilities.invokeLater(this::refresh);
                });
            });
            // Without scan data, the hint tells apart having no saved logins from having logins
            // that were never scanned.
            if (data.isEmpty()) {
                Ui.TLabel hint = Ui.muted(Repo.loadAccounts().isEmpty()
                    ? "No saved logins yet." : "Not scanned yet.", 12.5f);
                hint.setAlignmentX(0);
                col.add(hint);
            } else {
                java.util.List<Object> weak = Json.asList(data.get("weak"));
                java.util.List<Object> reused = Json.asList(data.get("reused"));
                boolean ok = weak.isEmpty() && reused.isEmpty();
                // account id -> account
                Map<String, Map<String, Object>> byId = new java.util.HashMap<>();
                for (Map<String, Object> a : Repo.loadAccounts()) byId.put(Json.str(a.get("id")), a);

                // The headline counts "total" from the scan data, so with no problems and a total
                // of 12 it reads "All 12 saved passwords look good."
                Ui.TLabel headline = Ui.label(ok
                    ? "All " + Json.lng(data.get("total"), 0) + " saved passwords look good."
                    : weak.size() + " weak  ·  " + reused.size() + " reused group(s)  ·  "
                        + Json.lng(data.get("total"), 0) + " logins checked", 13.5f, true,
                    ok ? "safe_lt" : "dng_lt");
                headline.setAlignmentX(0);
                col.add(headline);
                col.add(PagesB.gap(8));
                if (!weak.isEmpty()) {
                    Ui.TLabel wHead = Ui.muted("Weak passwords", 11.5f);
                    wHead.setAlignmentX(0);
                    col.add(wHead);
                    for (Object o : weak) {
                        Map<String, Object> w = Json.asMap(o);
                        Map<String, Object> a = byId.get(Json.str(w.get("id")));
                        if (a == null) continue;
                        // Each weak entry shows "name · email", with its reasons joined by " · "
                        // as the subtitle.
                        JPanel line = row(Json.str(a.get("name")) + "  ·  " + Json.str(a.get("email")),
                            String.join(" · ", Json.asList(w.get("why")).stream()
                                .map(String::valueOf).toList()), null);
                        line.setAlignmentX(0);
                        col.add(line);
                    }
                }
                if (!reused.isEmpty()) {
                    col.add(PagesB.gap(6));
                    Ui.TLabel rHead = Ui.muted("Reused passwords — the same password on several sites", 11.5f);
                    rHead.setAlignmentX(0);
                    col.add(rHead);
                    for (Object o : reused) {
                        java.util.List<String> names = new java.util.ArrayList<>();
                        // A reused group is a list of account ids, and only ids still found among
                        // the accounts add a name. A group of three ids with one account deleted
                        // reads "Used 2 times".
                        for (Object id : Json.asList(o)) {
                            Map<String, Object> a = byId.get(Json.str(id));
                            if (a != null) names.add(Json.str(a.get("name")));
                        }
                        JPanel line = row(String.join("  ·  ", names),
                            "Used " + names.size() + " times — give each site its own password.", null);
                        line.setAlignmentX(0);
                        col.add(line);
                    }
                }
                col.add(PagesB.gap(6));
                // "at" holds seconds since the epoch and is shown in the system time zone with
                // English month names. A missing value falls back to 0 seconds.
                Ui.TLabel at = Ui.muted("Last scan: " + java.time.format.DateTimeFormatter
                    .ofPattern("dd MMM yyyy HH:mm", java.util.Locale.ENGLISH).format(
                    java.time.Instant.ofEpochSecond((long) Json.num(data.get("at"), 0))
                        .atZone(java.time.ZoneId.systemDefault())), 11f);
                at.setAlignmentX(0);
                col.add(at);
            }
            col.setAlignmentX(0);
            JPanel btnRow = Ui.hrow(0);
            btnRow.add(scan);
            card.add(col(col, gap(10), btnRow), BorderLayout.CENTER);
            card.setAlignmentX(0);
            // An unbounded maximum size lets the vertical body stretch the card to its full width.
            card.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
            return card;
        }

        private JComponent tile(Object[] it) {
            // Element 3 is cast to Boolean, so every item must store a boolean there. It chooses
            // between the safe and danger dot colours.
            boolean ok = (Boolean) it[3];
            Ui.Card c = new Ui.Card(new BorderLayout(0, 8));
            c.hoverable("card_h", "accent").pad(18, 18, 16, 18);
            JPanel top = Ui.clear(new BorderLayout(10, 0));
            top.add(Ui.title((String) it[1], 14f));
            top.add(new JComponent() {
                {
                    setPreferredSize(new Dimension(16, 16));
                }

                @Override
                protected void paintComponent(Graphics g) {
                    Graphics2D g2 = Ui.aa(g);
                    g2.setColor(Theme.c(ok ? "safe_lt" : "dng_lt"));
                    // A 10-pixel circle at (3,3) is centred in the component's preferred 16×16
                    // area.
                    g2.fillOval(3, 3, 10, 10);
                    g2.dispose();
                }
            }, BorderLayout.EAST);
            c.add(top, BorderLayout.NORTH);
            c.add(Ui.muted(Ui.wrap((String) it[2], 230), 12f), BorderLayout.CENTER);
            // Only tiles with a navigation target get a click action. The click also does nothing
            // while app.shell is null.
            if (it[4] != null) c.onClick(() -> { if (app.shell != null) app.shell.navigate((String) it[4]); });
            return c;
        }
    }
}
