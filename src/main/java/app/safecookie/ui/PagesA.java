package app.safecookie.ui;

import app.safecookie.core.AppPaths;
import app.safecookie.core.Crypto;
import app.safecookie.core.Json;
import app.safecookie.core.Otpauth;
import app.safecookie.core.PwTools;
import app.safecookie.core.Repo;
import app.safecookie.core.Totp;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/** Main views: cookie manager, 2FA authenticator and saved accounts. */
public final class PagesA {
    private PagesA() {}

    /** Labeled input with spacing. */
    static JPanel field(String label, JComponent input) {
        JPanel p = Ui.clear(new BorderLayout(0, 6));
        p.add(Ui.muted(label, 11.5f), BorderLayout.NORTH);
        p.add(input);
        p.setBorder(new EmptyBorder(0, 0, 12, 0));
        return p;
    }

    /** Vertical BoxLayout stack of (left-aligned) components. */
    static JPanel stack(JComponent... comps) {
        JPanel p = Ui.clear(null);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        for (JComponent c : comps) {
            c.setAlignmentX(Component.LEFT_ALIGNMENT);
            p.add(c);
        }
        return p;
    }

    // ═════════════════════════════════════════════════════════════ COOKIES ═
    public static final class CookiePage extends Pg {
        private final Ui.Grid grid = new Ui.Grid(4, 12, 128);
        private Ui.TField search;
        private List<Map<String, Object>> services = new ArrayList<>();

        public CookiePage(App app) {
            super(app);
            setLayout(new BorderLayout());
            search = search("Search websites…", this::rebuild);
            add(Ui.pageHeader("Cookie ", "Manager",
                "Remove saved logins (cookies) and keep your data safe across all websites and apps.",
                search, null, null), BorderLayout.NORTH);

            Ui.VBox wrap = new Ui.VBox();
            grid.setAlignmentX(0);
            wrap.add(grid);
            add(Ui.scroll(wrap), BorderLayout.CENTER);

            // danger banner
            Ui.Card banner = new Ui.Card(new BorderLayout(14, 0));
            banner.radius = 18;
            banner.fill = "acc_dk";
            banner.border = "accent";
            banner.hoverable("card_hot", "accent").pad(14, 18, 14, 18);
            banner.add(bubbleIcon("trash"), BorderLayout.WEST);
            JPanel bl = Ui.clear(new GridLayout(2, 1));
            bl.add(Ui.title("Delete All Sign-ins", 15f));
            bl.add(Ui.muted("Remove all saved logins from all services at once.", 11.5f));
            banner.add(bl);
            banner.add(Ui.label("→", 20f, true, "txt"), BorderLayout.EAST);
            banner.onClick(this::deleteAll);
            JPanel footer = Ui.clear(new BorderLayout());
            footer.setBorder(new EmptyBorder(12, 0, 0, 0));
            footer.add(banner);
            add(footer, BorderLayout.SOUTH);
            refresh();
        }

        /**
         * The 46 px bubble holds a 45 px circle so its edge is not clipped. The 24 px icon at
         * offset 11 leaves 11 px on each side.
         */
        static JComponent bubbleIcon(String key) {
            return new JComponent() {
                { setPreferredSize(new Dimension(46, 46)); }
                @Override protected void paintComponent(Graphics g0) {
                    Graphics2D g = Ui.aa(g0);
                    g.setColor(Theme.c("border"));
                    g.fillOval(0, 0, 45, 45);
                    Icons.draw(g, key, 11, 11, 24, Theme.c("txt"), 1.9f);
                    g.dispose();
                }
            };
        }

        /**
         * Services are reloaded from Repo before the grid is rebuilt.
         */
        @Override public void refresh() { services = Repo.loadServices(); rebuild(); }

        private void rebuild() {
            grid.removeAll();
            String q = search.getText();
            Map<String, Object> flags = Json.asMap(app.cfg.get("sess_flags"));
            int shown = 0;
            for (Map<String, Object> s : services) {
                if (!match(q, s.get("name"), s.get("domain"), s.get("id"))) continue;
                shown++;
                // Cookies are loaded for every matching service on each rebuild, so each keystroke
                // in the search box reads them again.
                Map<String, Object> st = Repo.sessionState(Json.str(s.get("id")),
                        Repo.loadCookies(Json.str(s.get("id"))), flags);
                grid.add(serviceCard(s, st));
            }
            // The add tile appears only when the query is blank. It is always the last item in the
            // grid.
            if (q.trim().isEmpty()) grid.add(addTile("Add Website", "Save a new site", this::addService));
            grid.revalidate();
            grid.repaint();
        }

        /** Service card: icon bubble, name, domain and a status chip. */
        private JComponent serviceCard(Map<String, Object> s, Map<String, Object> st) {
            Ui.Card c = new Ui.Card(new BorderLayout(0, 8));
            c.hoverable("card_h", "accent").pad(16, 16, 14, 16);
            JPanel top = Ui.clear(new BorderLayout(12, 0));
            String icon = Json.str(s.get("icon"));
            top.add(bubble(icon.isEmpty() ? initials(Json.str(s.get("name"))) : icon, 44),
                    BorderLayout.WEST);
            JPanel info = Ui.clear(new GridLayout(2, 1, 0, 2));
            info.add(Ui.title(Json.str(s.get("name")), 14f));
            // Domains are stored with a leading dot (see addService), which is stripped for
            // display, e.g. ".youtube.com" shows as "youtube.com".
            info.add(Ui.muted(Json.str(s.get("domain")).replaceFirst("^\\.", ""), 11.5f));
            top.add(info);
            c.add(top, BorderLayout.NORTH);
            String state = Json.str(st.get("state"));
            // Any state other than the four listed, including an empty one, falls back to the
            // muted "No vault yet" chip.
            String colorKey = switch (state) {
                case "ok" -> "safe_lt";
                case "session" -> "txt3";
                case "expiring" -> "txt2";
                case "expired" -> "dng_lt";
                default -> "txt3";
            };
            String label = switch (state) {
                case "ok" -> "Session saved";
                case "session" -> "Saved · browser session";
                case "expiring" -> "Expires soon";
                case "expired" -> "Session ended";
                default -> "No vault yet";
            };
            JPanel chipRow = Ui.clear(new FlowLayout(FlowLayout.LEFT, 0, 0));
            chipRow.add(chip(label, colorKey));
            c.add(chipRow, BorderLayout.SOUTH);
            c.onClick(() -> openService(s, st));
            return c;
        }

        /** Dashed "add" tile used as last item in a grid. */
        static JComponent addTile(String title, String sub, Runnable onClick) {
            Ui.Card t = new Ui.Card(new GridBagLayout()) {
                @Override protected void paintComponent(Graphics g0) {
                    Graphics2D g = Ui.aa(g0);
                    // Insetting by half a pixel keeps the 1 px stroke inside the component's
                    // bounds.
                    RoundRectangle2D r = new RoundRectangle2D.Double(0.5, 0.5, getWidth() - 1,
                            getHeight() - 1, radius, radius);
                    // When idle the tile is a translucent card colour (alpha 120) with a dashed
                    // border, which sets it apart from real cards.
                    g.setColor(hover ? Theme.c("card_h") : Theme.alpha(Theme.c("card"), 120));
                    g.fill(r);
                    g.setColor(Theme.c(hover ? "accent" : "border2"));
                    g.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
                            1.0f, new float[] {5, 5}, 0));
                    g.draw(r);
                    g.dispose();
                }
            };
            // The outline is turned off because paintComponent draws its own dashed border.
            t.outline = false;
            t.hoverable("card_h", "accent");
            JPanel inner = Ui.clear(new GridLayout(3, 1, 0, 2));
            inner.add(new JComponent() {
                @Override protected void paintComponent(Graphics g0) {
                    Graphics2D g = Ui.aa(g0);
                    // The 26 px plus icon is centred horizontally: half the width minus 13.
                    Icons.draw(g, "plus", getWidth() / 2.0 - 13, 0, 26, Theme.c("txt2"), 2f);
                    g.dispose();
                }
            });
            Ui.TLabel t1 = Ui.title(title, 13.5f);
            t1.setHorizontalAlignment(SwingConstants.CENTER);
            Ui.TLabel t2 = Ui.muted(sub, 11.0f);
            t2.setHorizontalAlignment(SwingConstants.CENTER);
            inner.add(t1);
            inner.add(t2);
            t.add(inner);
            t.onClick(onClick);
            return t;
        }

        private void addService() {
            Ui.Dlg d = new Ui.Dlg(SwingUtilities.getWindowAncestor(this), 440, 360);
            Ui.TField name = new Ui.TField("e.g. YouTube");
            Ui.TField url = new Ui.TField("https://www.youtube.com");
            JPanel body = Ui.clear(new BorderLayout(0, 8));
            body.add(stack(Ui.title("Add Website", 20f), (JComponent) Box.createVerticalStrut(4),
                    Ui.muted("SafeCookie will keep this site's login in your encrypted vault.", 12f)), BorderLayout.NORTH);
            body.add(stack(field("Name", name), field("Website address", url)), BorderLayout.CENTER);
            JPanel btns = Ui.clear(new FlowLayout(FlowLayout.RIGHT, 10, 0));
            Ui.Btn cancel = new Ui.Btn("Cancel", Ui.Style.GHOST);
            Ui.Btn ok = new Ui.Btn("Add");
            cancel.addActionListener(e -> d.dispose());
            ok.addActionListener(e -> {
                String domain = Repo.hostFromUrl(url.getText());
                if (name.getText().trim().isEmpty() || domain.isEmpty()) {
                    Ui.toast(d.getContentPane(), "Enter a name and a valid website address.", false);
                    return;
                }
                // Only the base domain is kept, stored with a leading dot. The full URL is kept
                // separately for display.
                String base = PwTools.baseDomain(domain);
                String full = url.getText().trim().contains("://") ? url.getText().trim()
                        : "https://" + url.getText().trim();
                // The id is the first 8 characters of a random UUID.
                services.add(Json.obj("id", UUID.randomUUID().toString().substring(0, 8),
                        "name", name.getText().trim(), "domain", "." + base,
                        "url", full, "icon", initials(name.getText().trim()), "desc", ""));
                // The whole service list is written back on every add.
                Repo.saveServices(services);
                d.dispose();
                rebuild();
            });
            btns.add(cancel);
            btns.add(ok);
            body.add(btns, BorderLayout.SOUTH);
            d.content(body);
            d.setVisible(true);
        }

        private void openService(Map<String, Object> s, Map<String, Object> st) {
            Ui.Dlg d = new Ui.Dlg(SwingUtilities.getWindowAncestor(this), 460, 420);
            String name = Json.str(s.get("name"));
            JPanel head = Ui.clear(new BorderLayout(14, 0));
            head.add(bubble(initials(name), 54), BorderLayout.WEST);
            JPanel ht = Ui.clear(new GridLayout(2, 1, 0, 2));
            ht.add(Ui.title(name, 19f));
            ht.add(Ui.muted(Json.str(s.get("url")), 12f));
            head.add(ht);
            JPanel body = Ui.clear(null);
            body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
            body.add(head);
            body.add(Box.createVerticalStrut(10));
            // An expired session gets a red hint telling the user how to recover. Any other state
            // shows its text muted, and only if the text is non-empty.
            if ("expired".equals(st.get("state")))
                body.add(Ui.label(Ui.wrap("Session expired — log in again in your browser, then press "
                        + "Pull Cookies. " + Json.str(st.get("text")), 380), 12f, false, "dng_lt"));
            else if (!Json.str(st.get("text")).isEmpty())
                body.add(Ui.muted(Ui.wrap(Json.str(st.get("text")), 380), 12f));
            body.add(Box.createVerticalStrut(14));

            // Closing through this runnable also rebuilds the grid, so a removed service
            // disappears at once.
            Runnable close = () -> { d.dispose(); rebuild(); };
            body.add(actionRow("download", "Pull Cookies", "Save this site's login to your vault", () -> {
                d.dispose();
                // Only a pull triggers a rebuild afterwards, because it changes the saved cookies
                // and therefore the status chip. Push and logout pass no follow-up.
                app.task(app.frame, "Reading cookies from your browser…", () -> app.mgr.pull(s), this::rebuild);
            }, false));
            body.add(actionRow("upload", "Push & Login", "Restore the saved login in your browser", () -> {
                d.dispose();
                app.task(app.frame, "Restoring session…", () -> app.mgr.push(s), null);
            }, false));
            body.add(actionRow("lock", "Logout", "Clear this site's cookies from the browser", () -> {
                d.dispose();
                app.task(app.frame, "Deleting cookies…", () -> app.mgr.logout(s), null);
            }, true));

            JPanel foot = Ui.clear(new FlowLayout(FlowLayout.RIGHT, 10, 0));
            foot.setBorder(new EmptyBorder(8, 0, 0, 0));
            Ui.Btn del = new Ui.Btn("Remove website", Ui.Style.GHOST);
            Ui.Btn cls = new Ui.Btn("Close", Ui.Style.SOFT);
            del.addActionListener(e -> {
                if (Ui.confirm(d.getContentPane(), "Remove website", "Remove " + name
                        + " and its saved login from SafeCookie?", "Remove", true)) {
                    // Removal matches by id, then the list is saved before the cookies are
                    // deleted.
                    services.removeIf(x -> Json.str(x.get("id")).equals(Json.str(s.get("id"))));
                    Repo.saveServices(services);
                    Repo.deleteCookies(Json.str(s.get("id")));
                    close.run();
                }
            });
            cls.addActionListener(e -> d.dispose());
            foot.add(del);
            foot.add(cls);
            JPanel full = Ui.clear(new BorderLayout());
            full.add(body, BorderLayout.NORTH);
            full.add(foot, BorderLayout.SOUTH);
            d.content(full);
            d.setVisible(true);
        }

        private JComponent actionRow(String iconKey, String title, String sub, Runnable go, boolean danger) {
            Ui.Card row = new Ui.Card(new BorderLayout(14, 0));
            row.radius = 14;
            row.hoverable("card_h", danger ? "dng_lt" : "accent").pad(11, 14, 11, 14);
            // The height cap stops the vertical BoxLayout from stretching rows to fill the dialog.
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 62));
            row.setAlignmentX(Component.LEFT_ALIGNMENT);
            row.add(new JComponent() {
                { setPreferredSize(new Dimension(26, 26)); }
                @Override protected void paintComponent(Graphics g0) {
                    Graphics2D g = Ui.aa(g0);
                    Icons.draw(g, iconKey, 1, 1, 24, Theme.c(danger ? "dng_lt" : "txt"), 1.9f);
                    g.dispose();
                }
            }, BorderLayout.WEST);
            JPanel info = Ui.clear(new GridLayout(2, 1));
            info.add(Ui.label(title, 13.5f, true, danger ? "dng_lt" : "txt"));
            info.add(Ui.muted(sub, 11.5f));
            row.add(info);
            row.onClick(go);
            JPanel wrap = Ui.clear(new BorderLayout());
            wrap.setBorder(new EmptyBorder(0, 0, 8, 0));
            // The wrapper's cap is the 62 px row plus its 8 px bottom gap.
            wrap.setMaximumSize(new Dimension(Integer.MAX_VALUE, 70));
            wrap.setAlignmentX(Component.LEFT_ALIGNMENT);
            wrap.add(row);
            return wrap;
        }

        /**
         * This clears cookies for every site, not just the saved services, so it asks for
         * confirmation first.
         */
        private void deleteAll() {
            if (!Ui.confirm(this, "Delete All Sign-ins",
                "This will delete ALL cookies from Chrome via the extension.\nContinue?", "Delete all", true))
                return;
            app.task(app.frame, "Deleting cookies…", () -> app.mgr.logoutAll(), null);
        }
    }

    // ════════════════════════════════════════════════════════════════ 2FA ═
    public static final class AuthPage extends Pg {
        private final Ui.VBox list = new Ui.VBox();
        private Ui.TField search;
        private List<Map<String, Object>> accounts = new ArrayList<>();
        private final Timer tick;
        private final List<CodeCard> cards = new ArrayList<>();

        public AuthPage(App app) {
            super(app);
            setLayout(new BorderLayout());
            search = search("Search accounts…", this::rebuild);
            Ui.Btn add = primary("Add Account", "plus");
            add.addActionListener(e -> addDialog());
            add(Ui.pageHeader("2FA ", "Authenticator",
                "Time-based one-time passwords, updated every 30 seconds.", search, add, null),
                BorderLayout.NORTH);
            add(Ui.scroll(list), BorderLayout.CENTER);
            // A 250 ms tick means a new second or a new code shows within a quarter second. Each
            // card repaints only when its code or seconds-left value changes, so most ticks cost
            // only a Totp.now call per visible card.
            tick = new Timer(250, e -> { for (CodeCard c : cards) c.update(); });
            refresh();
        }

        /**
         * The timer runs only while the page is in a displayed hierarchy. Stopping it in
         * removeNotify keeps hidden pages from recomputing codes.
         */
        @Override public void addNotify() { super.addNotify(); tick.start(); }
        @Override public void removeNotify() { tick.stop(); super.removeNotify(); }

        @Override public void refresh() { accounts = Repo.load2fa(); rebuild(); }

        private void rebuild() {
            list.removeAll();
            // Cards are cleared together with the list so the timer only updates cards that are
            // currently shown.
            cards.clear();
            String q = search.getText();
            // An empty store and a search with no hits show different notes, so the user can tell
            // "nothing saved" from "nothing matched".
            if (accounts.isEmpty()) {
                list.add(Box.createVerticalStrut(60));
                JComponent e = emptyNote("No 2FA accounts yet.\nPress “Add Account” to get started.");
                e.setAlignmentX(Component.CENTER_ALIGNMENT);
                list.add(e);
            } else {
                int shown = 0;
                for (Map<String, Object> a : accounts) {
                    if (!match(q, a.get("name"), a.get("issuer"))) continue;
                    CodeCard cc = new CodeCard(a);
                    cards.add(cc);
                    list.add(cc);
                    list.add(Box.createVerticalStrut(10));
                    shown++;
                }
                if (shown == 0) {
                    list.add(Box.createVerticalStrut(40));
                    JComponent e = emptyNote("No results.");
                    e.setAlignmentX(Component.CENTER_ALIGNMENT);
                    list.add(e);
                }
            }
            list.revalidate();
            list.repaint();
        }

        private void addDialog() {
            Ui.Dlg d = new Ui.Dlg(SwingUtilities.getWindowAncestor(this), 480, 470);
            Ui.TField name = new Ui.TField("e.g. alice@example.com");
            Ui.TField issuer = new Ui.TField("e.g. GitHub");
            Ui.TField secret = new Ui.TField("Secret key, or paste an otpauth:// link");
            JPanel body = Ui.clear(new BorderLayout(0, 6));
            body.add(stack(Ui.title("Add 2FA Account", 20f),
                Ui.muted("Paste the secret key (or the otpauth:// / migration link) from the website's 2FA setup.", 12f)),
                BorderLayout.NORTH);
            body.add(stack((JComponent) Box.createVerticalStrut(12), field("Service", issuer),
                field("Account", name), field("Secret key or link", secret)), BorderLayout.CENTER);
            JPanel btns = Ui.clear(new FlowLayout(FlowLayout.RIGHT, 10, 0));
            Ui.Btn cancel = new Ui.Btn("Cancel", Ui.Style.GHOST);
            Ui.Btn ok = new Ui.Btn("Save");
            cancel.addActionListener(e -> d.dispose());
            ok.addActionListener(e -> {
                try {
                    String raw = secret.getText().trim();
                    List<Otpauth.Entry> entries;
                    // The prefix check ignores case and matches any otpauth scheme, so both
                    // single-account links and migration links go to Otpauth.parse.
                    if (raw.toLowerCase().startsWith("otpauth")) {
                        entries = Otpauth.parse(raw);
                    } else {
                        // A bare secret is normalised before it is checked, e.g. "abcd efgh-ijkl"
                        // becomes "ABCDEFGHIJKL".
                        String s = raw.replace(" ", "").replace("-", "").toUpperCase();
                        if (s.isEmpty()) throw new Otpauth.BadLink("Enter the secret key.");
                        // The decode only validates the secret and its result is dropped. The
                        // stored value is the normalised text, not the decoded bytes.
                        try { Crypto.b32d(s); } catch (IllegalArgumentException ex) {
                            throw new Otpauth.BadLink("That secret key isn't valid (it should use letters A–Z and digits 2–7).");
                        }
                        // If the account name is left blank, the issuer is used as the name.
                        entries = List.of(new Otpauth.Entry(name.getText().trim().isEmpty()
                            ? issuer.getText().trim() : name.getText().trim(), issuer.getText().trim(), s));
                    }
                    // One link can hold several accounts. Each gets its own random id, and only
                    // the encrypted secret is stored.
                    for (Otpauth.Entry ent : entries)
                        accounts.add(Json.obj("id", UUID.randomUUID().toString(),
                            "name", ent.name(), "issuer", ent.issuer(),
                            "secret_enc", Repo.encrypt2fa(ent.secret())));
                    Repo.save2fa(accounts);
                    app.log.log("Added 2FA", entries.get(0).name());
                    d.dispose();
                    rebuild();
                } catch (Otpauth.BadLink ex) {
                    Ui.toast(d.getContentPane(), ex.getMessage(), false);
                } catch (Exception ex) {
                    AppPaths.logError("Adding a 2FA account failed", ex);
                    Ui.toast(d.getContentPane(), "Couldn't save: " + ex.getMessage(), false);
                }
            });
            btns.add(cancel);
            btns.add(ok);
            body.add(btns, BorderLayout.SOUTH);
            d.content(body);
            d.setVisible(true);
        }

        /** Rounded card with initials bubble, name, live TOTP code and a countdown ring. */
        final class CodeCard extends Ui.Card {
            private final Map<String, Object> acc;
            private final String secret;
            private Totp.Code code;
            private final JLabel codeLbl = new JLabel();

            CodeCard(Map<String, Object> a) {
                super(new BorderLayout(16, 0));
                acc = a;
                radius = 18;
                hoverable("card_h", "border2");
                pad(16, 18, 16, 14);
                setMaximumSize(new Dimension(Integer.MAX_VALUE, 92));
                setAlignmentX(Component.LEFT_ALIGNMENT);
                // The secret is decrypted once when the card is built, which happens on every
                // rebuild.
                secret = Repo.decrypt2fa(Json.str(a.get("secret_enc")));

                // The issuer is the title when present and the name becomes the subtitle. Without
                // an issuer the name is the title and the subtitle is empty.
                add(bubble(initials(Json.str(a.get("issuer")).isEmpty() ? Json.str(a.get("name"))
                    : Json.str(a.get("issuer"))), 46), BorderLayout.WEST);
                JPanel info = Ui.clear(new GridLayout(2, 1, 0, 2));
                info.add(Ui.title(Json.str(a.get("issuer")).isEmpty() ? Json.str(a.get("name"))
                    : Json.str(a.get("issuer")), 14f));
                info.add(Ui.muted(Json.str(a.get("issuer")).isEmpty() ? "" : Json.str(a.get("name")), 12f));
                add(info, BorderLayout.CENTER);

                JPanel right = Ui.clear(new FlowLayout(FlowLayout.RIGHT, 8, 0));
                codeLbl.setFont(Theme.mono(26f));
                // code + ring custom component
                right.add(new JComponent() {
                    {
                        setPreferredSize(new Dimension(190, 54));
                        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                        addMouseListener(new MouseAdapter() {
                            @Override public void mouseClicked(MouseEvent e) {
                                // The code is never null here, because the constructor calls
                                // update() before the card can be clicked.
                                app.copy(code.code(), AuthPage.this, "Code copied");
                            }
                        });
                    }
                    @Override protected void paintComponent(Graphics g0) {
                        Graphics2D g = Ui.aa(g0);
                        // A six-digit code is split for reading, e.g. "123456" becomes "123 456".
                        // Dashes show until a code exists.
                        String c = code == null ? "------" : code.code().substring(0, 3) + " "
                            + code.code().substring(3);
                        // The last five seconds turn both the digits and the ring to the danger
                        // colour.
                        boolean warn = code != null && code.secondsLeft() <= 5;
                        g.setFont(Theme.mono(27f));
                        g.setColor(Theme.c(warn ? "dng_lt" : "txt"));
                        FontMetrics fm = g.getFontMetrics();
                        g.drawString(c, 0, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
                        // countdown ring
                        int leftSec = code == null ? 30 : code.secondsLeft();
                        // The ring's centre sits 20 px in from the right edge and the circle is 26
                        // px wide, so it stays inside the 190 px width set above.
                        double cx = getWidth() - 20, cy = getHeight() / 2.0;
                        g.setStroke(new BasicStroke(2.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                        g.setColor(Theme.c("border2"));
                        g.draw(new Ellipse2D.Double(cx - 13, cy - 13, 26, 26));
                        g.setColor(Theme.c(warn ? "dng_lt" : "accent"));
                        g.draw(new Arc2D.Double(cx - 13, cy - 13, 26, 26, 90,
                            -360.0 * leftSec / 30.0, Arc2D.OPEN));
                        g.setFont(Theme.bold(10f));
                        g.setColor(Theme.c("txt2"));
                        FontMetrics fm2 = g.getFontMetrics();
                        String sn = String.valueOf(leftSec);
                        // The seconds count is centred on the ring using the string width and half
                        // the ascent.
                        g.drawString(sn, (float) (cx - fm2.stringWidth(sn) / 2.0),
                            (float) (cy + fm2.getAscent() / 2.0 - 1));
                        g.dispose();
                    }
                });
                Ui.IconBtn copy = new Ui.IconBtn("copy", "Copy code");
                copy.addActionListener(e -> app.copy(code.code(), AuthPage.this, "Code copied"));
                right.add(copy);
                Ui.IconBtn del = new Ui.IconBtn("trash", "Delete").colors("txt3", "dng_lt");
                del.addActionListener(e -> {
                    if (Ui.confirm(AuthPage.this, "Delete account", "Delete the 2FA account “"
                            + Json.str(acc.get("name")) + "”?\nMake sure you can still log in without it.",
                            "Delete", true)) {
                        accounts.removeIf(x -> Json.str(x.get("id")).equals(Json.str(acc.get("id"))));
                        Repo.save2fa(accounts);
                        app.log.log("Deleted 2FA", Json.str(acc.get("name")));
                        rebuild();
                    }
                });
                right.add(del);
                add(right, BorderLayout.EAST);
                update();
            }

            void update() {
                Totp.Code c = Totp.now(secret);
                // Repaint only on a visible change, which with the 250 ms tick is about once a
                // second.
                boolean changed = code == null || !c.code().equals(code.code())
                    || c.secondsLeft() != code.secondsLeft();
                code = c;
                if (changed) repaint();
            }
        }
    }

    // ═══════════════════════════════════════════════════════════ ACCOUNTS ═
    public static final class AccountsPage extends Pg {
        private final Ui.Grid grid = new Ui.Grid(4, 12, 104);
        private Ui.TField search;
        private List<Map<String, Object>> accounts = new ArrayList<>();

        public AccountsPage(App app) {
            super(app);
            setLayout(new BorderLayout());
            search = search("Search accounts…", this::rebuild);
            // Import passwords from a CSV file.
            Ui.Btn importBtn = new Ui.Btn("Import", Ui.Style.GHOST).icon("download");
            importBtn.size(112, 36);
            importBtn.setToolTipText("Import saved passwords from your browser or a CSV file");
            importBtn.addActionListener(e -> importCsv());
            add(Ui.pageHeader("Saved ", "Accounts", "Your logins in one place. Click an account to see its password.",
                search, importBtn, null), BorderLayout.NORTH);
            Ui.VBox wrap = new Ui.VBox();
            grid.setAlignmentX(0);
            wrap.add(grid);
            add(Ui.scroll(wrap), BorderLayout.CENTER);
            refresh();
        }

        @Override public void refresh() { accounts = Repo.loadAccounts(); rebuild(); }

        private void rebuild() {
            grid.removeAll();
            String q = search.getText();
            for (Map<String, Object> a : accounts) {
                // Search matches against name, email and domain.
                if (!match(q, a.get("name"), a.get("email"), a.get("domain"))) continue;
                Ui.Card c = new Ui.Card(new BorderLayout(12, 0));
                c.hoverable("card_h", "accent").pad(16, 16, 16, 16);
                c.add(bubble(initials(Json.str(a.get("name"))), 44), BorderLayout.WEST);
                JPanel info = Ui.clear(new GridLayout(2, 1, 0, 2));
                info.add(Ui.title(Json.str(a.get("name")), 14f));
                info.add(Ui.muted(Json.str(a.get("email")), 11.5f));
                c.add(info);
                c.onClick(() -> detail(a));
                grid.add(c);
            }
            // As on the cookie page, the add tile is hidden while a search is active.
            if (q.trim().isEmpty()) {
                grid.add(CookiePage.addTile("Add Account", "Save a new login", this::addDialog));
            }
            grid.revalidate();
            grid.repaint();
        }

        private void detail(Map<String, Object> a) {
            Ui.Dlg d = new Ui.Dlg(SwingUtilities.getWindowAncestor(this), 460, 380);
            // Passwords are encrypted with encrypt2fa in addDialog, so the matching decrypt2fa is
            // used here. The plain text is kept only for the life of this dialog.
            String pass = Repo.decrypt2fa(Json.str(a.get("password_enc")));
            // The flag is a one-element array so the listeners below can change it.
            boolean[] visible = {false};
            JPanel head = Ui.clear(new BorderLayout(14, 0));
            head.add(bubble(initials(Json.str(a.get("name"))), 54), BorderLayout.WEST);
            JPanel ht = Ui.clear(new GridLayout(2, 1, 0, 2));
            ht.add(Ui.title(Json.str(a.get("name")), 19f));
            ht.add(Ui.muted(Json.str(a.get("domain")).replaceFirst("^\\.", ""), 12f));
            head.add(ht);

            JLabel passLbl = new Ui.TLabel("••••••••••••", 15f, true, "txt");
            passLbl.setFont(Theme.mono(15f));
            JPanel passRow = Ui.clear(new BorderLayout(8, 0));
            passRow.add(passLbl);
            JPanel acts = Ui.clear(new FlowLayout(FlowLayout.RIGHT, 4, 0));
            // Auto-hide a revealed password after 20s so a shown secret isn't left readable on a
            // screen indefinitely; the timer is stopped when the dialog closes.
            Timer hideT = new Timer(20_000, e -> {
                visible[0] = false;
                passLbl.setText("••••••••••••");
            });
            // The timer fires once. Each reveal restarts the 20 s countdown.
            hideT.setRepeats(false);
            d.addWindowListener(new WindowAdapter() {
                @Override public void windowClosed(WindowEvent e) { hideT.stop(); }
            });
            Ui.IconBtn eye = new Ui.IconBtn("eye", "Show / hide (hides itself after 20 s)");
            eye.addActionListener(e -> {
                visible[0] = !visible[0];
                passLbl.setText(visible[0] ? pass : "••••••••••••");
                // Only auto-hide while showing; re-hiding by hand stops the countdown.
                if (visible[0]) hideT.restart(); else hideT.stop();
            });
            Ui.IconBtn copy = new Ui.IconBtn("copy", "Copy password");
            copy.addActionListener(e -> app.copy(pass, d.getContentPane(), "Password copied"));
            acts.add(eye);
            acts.add(copy);
            passRow.add(acts, BorderLayout.EAST);
            Ui.Card passCard = new Ui.Card(new BorderLayout());
            passCard.radius = 12;
            passCard.fill = "card_h";
            passCard.pad(10, 14, 10, 8);
            passCard.add(passRow);

            Ui.Card emailCard = new Ui.Card(new BorderLayout());
            emailCard.radius = 12;
            emailCard.fill = "card_h";
            emailCard.pad(10, 14, 10, 8);
            JPanel emailRow = Ui.clear(new BorderLayout());
            emailRow.add(Ui.label(Json.str(a.get("email")), 13.5f));
            Ui.IconBtn copyEmail = new Ui.IconBtn("copy", "Copy email");
            copyEmail.addActionListener(e -> app.copy(Json.str(a.get("email")), d.getContentPane(), "Email copied"));
            emailRow.add(copyEmail, BorderLayout.EAST);
            emailCard.add(emailRow);

            JPanel body = stack(head, (JComponent) Box.createVerticalStrut(16),
                field("Email / username", emailCard), field("Password", passCard));

            JPanel foot = Ui.clear(new FlowLayout(FlowLayout.RIGHT, 10, 0));
            Ui.Btn del = new Ui.Btn("Delete", Ui.Style.DANGER);
            Ui.Btn close = new Ui.Btn("Close", Ui.Style.SOFT);
            del.addActionListener(e -> {
                if (Ui.confirm(d.getContentPane(), "Delete login",
                        "Delete the saved login “" + Json.str(a.get("name")) + "”?", "Delete", true)) {
                    // The account is deleted through Repo by id, and refresh reloads the list from
                    // Repo instead of editing the in-memory copy.
                    Repo.deleteAccount(Json.str(a.get("id")));
                    d.dispose();
                    refresh();
                }
            });
            close.addActionListener(e -> d.dispose());
            foot.add(del);
            foot.add(close);
            JPanel full = Ui.clear(new BorderLayout());
            full.add(body, BorderLayout.NORTH);
            full.add(foot, BorderLayout.SOUTH);
            d.content(full);
            d.setVisible(true);
        }

        private void addDialog() {
            Ui.Dlg d = new Ui.Dlg(SwingUtilities.getWindowAncestor(this), 480, 520);
            Ui.TField name = new Ui.TField("e.g. GitHub");
            Ui.TField email = new Ui.TField("Email or username");
            Ui.TField url = new Ui.TField("github.com (optional — lets the browser fill it in)");
            Ui.TPass pass = new Ui.TPass("Password");
            Ui.Btn gen = new Ui.Btn("Generate", Ui.Style.SOFT).size(100, 30);
            gen.addActionListener(e -> pass.setText(PwTools.generate(24)));
            JPanel passRow = Ui.clear(new BorderLayout(8, 0));
            passRow.add(pass);
            passRow.add(gen, BorderLayout.EAST);

            JPanel body = Ui.clear(new BorderLayout(0, 6));
            body.add(Ui.title("Add Account", 20f), BorderLayout.NORTH);
            body.add(stack((JComponent) Box.createVerticalStrut(10), field("Name", name),
                field("Email / username", email), field("Password", passRow),
                field("Website", url)), BorderLayout.CENTER);
            JPanel btns = Ui.clear(new FlowLayout(FlowLayout.RIGHT, 10, 0));
            Ui.Btn cancel = new Ui.Btn("Cancel", Ui.Style.GHOST);
            Ui.Btn ok = new Ui.Btn("Save");
            cancel.addActionListener(e -> d.dispose());
            ok.addActionListener(e -> {
                // Name, email and password are required. The website is optional.
                if (name.getText().trim().isEmpty() || email.getText().trim().isEmpty()
                        || pass.getPassword().length == 0) {
                    Ui.toast(d.getContentPane(), "Name, email and password are required.", false);
                    return;
                }
                try {
                    Map<String, Object> acc = Json.obj("id", UUID.randomUUID().toString(),
                        "name", name.getText().trim(), "email", email.getText().trim(),
                        "password_enc", Repo.encrypt2fa(new String(pass.getPassword())));
                    String domain = Repo.hostFromUrl(url.getText());
                    // Unlike services, the host is kept whole (not reduced to its base domain) and
                    // stored with a leading dot.
                    if (!domain.isEmpty()) acc.put("domain", "." + domain);
                    Repo.addAccount(acc);
                    d.dispose();
                    refresh();
                } catch (Exception ex) {
                    AppPaths.logError("Adding an account failed", ex);
                    Ui.toast(d.getContentPane(), "Couldn't save: " + ex.getMessage(), false);
                }
            });
            btns.add(cancel);
            btns.add(ok);
            body.add(btns, BorderLayout.SOUTH);
            d.content(body);
            d.setVisible(true);
        }

        /** Import passwords from a CSV file chosen by the user (explicit "Import" button). */
        private void importCsv() {
            FileDialog fd = new FileDialog(app.frame, "Choose your passwords CSV", FileDialog.LOAD);
            fd.setFile("*.csv");
            fd.setVisible(true);
            // getFile is null when the dialog is cancelled.
            if (fd.getFile() == null) return;
            try {
                String raw = Files.readString(Path.of(fd.getDirectory(), fd.getFile()));
                // The result is a pair: element 0 is the list of usable rows and element 1 is the
                // count of skipped lines.
                Object[] parsed = Repo.parsePasswordCsv(raw);
                @SuppressWarnings("unchecked") List<Map<String, Object>> rows = (List<Map<String, Object>>) parsed[0];
                // With no usable rows the user is never asked to confirm, and nothing is written.
                if (rows.isEmpty()) {
                    Ui.toast(this, "No usable logins found in that file.", false);
                    return;
                }
                int skipped = (Integer) parsed[1];
                if (!Ui.confirm(this, "Import passwords",
                        rows.size() + " logins found" + (skipped > 0 ? " (" + skipped + " skipped)" : "")
                            + ".\nThey will be encrypted in your vault.\nDelete the CSV afterwards — it holds your passwords in plain text.",
                        "Import", false))
                    return;
                // The result map carries the "added", "updated" and "duplicates" counts shown in
                // the toast.
                Map<String, Object> r = Repo.importLoginRows(rows);
                app.log.log("Imported passwords", rows.size() + " logins");
                refresh();
                Ui.toast(this, "✓  Added " + r.get("added") + " · updated " + r.get("updated")
                    + " · duplicates " + r.get("duplicates"), true);
            } catch (Exception ex) {
                // String.valueOf turns a null message into "null" rather than throwing while the
                // error is being reported.
                Ui.toast(this, String.valueOf(ex.getMessage()), false);
            }
        }
    }

}
