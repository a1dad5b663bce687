/*
 * Builds the main window content: a fixed-width sidebar (logo, extension-status line, one nav
 * button per NAV entry, and a lock button) beside a CardLayout stack of pages. Pages are created
 * the first time they are navigated to and cached by name. Each later navigate hides the old page,
 * refreshes the revisited one and repaints every nav button so the highlight follows current. The
 * class also owns an optional system tray icon whose checkboxes read and write the tracking and
 * ads protection settings through Tracking, keeping the tray and the Security page in sync. It
 * also switches screen-capture protection for the frame's native window.
 */
package app.safecookie.ui;

import app.safecookie.core.AppPaths;
import app.safecookie.core.Json;
import app.safecookie.core.Tracking;
import app.safecookie.core.Win;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Main shell: sidebar (nav) + lazily-built pages. */
public final class Shell extends JPanel {
    /**
     * NAV and ICONS are parallel arrays indexed together when the sidebar is built, so they must
     * stay the same length. Each NAV label is also the card key and must match a case in make.
     */
    public static final String[] NAV = {"Overview", "Cookie Manager", "Authenticator", "Accounts", "Logs", "Backup", "Connection", "Settings", "Security"};
    private static final String[] ICONS = {"overview", "cookie", "shield", "key", "list", "archive", "wifi", "gear", "lock"};
    private final App app;
    private final CardLayout cards = new CardLayout();
    private final JPanel stack = new JPanel(cards);
    private final Map<String, Pg> pages = new HashMap<>();
    private final Map<String, NavBtn> btns = new LinkedHashMap<>();
    /**
     * Starts empty so the first navigate finds no previous page to hide.
     */
    private String current = "";
    private Sidebar sidebar;

    public Shell(App app) {
        super(new BorderLayout());
        this.app = app;
        // The shell registers itself on app before any page is built.
        app.shell = this;
        stack.setOpaque(false);
        sidebar = new Sidebar();
        add(sidebar, BorderLayout.WEST);
        add(stack, BorderLayout.CENTER);
        // Only Overview is built eagerly; every other page is created on its first visit.
        navigate("Overview");
        // Every 2 seconds the sidebar is repainted so the connection line reflects the current
        // app.bridge state; this timer is never stopped.
        new Timer(2000, e -> sidebar.repaint()).start(); // live bridge status in sidebar
    }

    @Override protected void paintComponent(Graphics g) { g.setColor(Theme.c("bg")); g.fillRect(0, 0, getWidth(), getHeight()); }

    // ---------------------------------------------------------------- pages
    private Pg make(String name) {
        switch (name) {
            case "Overview": return new PagesB.OverviewPage(app);
            case "Cookie Manager": return new PagesA.CookiePage(app);
            case "Authenticator": return new PagesA.AuthPage(app);
            case "Accounts": return new PagesA.AccountsPage(app);
            case "Logs": return new PagesB.LogsPage(app);
            case "Backup": return new PagesB.BackupPage(app);
            case "Connection": return new PagesC.ConnectionPage(app);
            case "Settings": return new PagesB.SettingsPage(app);
            // The default branch serves "Security" and also any unrecognised name.
            default: return new PagesB.SecurityPage(app);
        }
    }

    public void navigate(String name) {
        Pg old = pages.get(current);                       // leaving this page: let it stop its work
        // onHide runs only when switching to a different page; navigating to the current page
        // skips it but still refreshes that page.
        if (old != null && !name.equals(current)) old.onHide();
        Pg p = pages.get(name);
        // On the first visit the page is constructed and added as a card under its name, without a
        // refresh call. Later visits reuse the cached instance and call refresh instead.
        if (p == null) { p = make(name); pages.put(name, p); stack.add(p, name); }
        else p.refresh();
        cards.show(stack, name);
        current = name;
        // Each nav button decides its highlight by comparing its own name with current, so all of
        // them are repainted after current changes.
        for (Map.Entry<String, NavBtn> e : btns.entrySet()) e.getValue().repaint();
        stack.revalidate();
        stack.repaint();
    }

    /** Apply the Settings 'capture_protection' flag to this window: on = hidden from
        screen capture; off = normally capturable. On unless explicitly disabled. */
    public void applyCaptureProtection() {
        // Only an explicit Boolean.FALSE disables protection; a missing key or any other value
        // leaves it on.
        boolean protect = !Boolean.FALSE.equals(app.cfg.get("capture_protection"));
        // The native window is looked up by the frame title. A result of 0 means it was not found,
        // and then nothing is changed.
        long hwnd = Win.findWindow(app.frame.getTitle());
        if (hwnd != 0) Win.setCaptureProtection(hwnd, protect);
    }

    // -------------------------------------------------------------- sidebar
    final class Sidebar extends JPanel {
        Sidebar() {
            setOpaque(false);
            // Only the 216 px width matters; BorderLayout.WEST stretches the height.
            setPreferredSize(new Dimension(216, 10));
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setBorder(BorderFactory.createEmptyBorder(24, 14, 16, 14));

            JComponent logo = Gate.logo(52);
            logo.setAlignmentX(0.5f);
            add(logo);
            add(Box.createVerticalStrut(10));
            Ui.TLabel t = Ui.title("SafeCookie", 16f); t.setAlignmentX(0.5f); add(t);
            add(Box.createVerticalStrut(2));
            Ui.TLabel s = Ui.muted("Your Privacy. Our Priority.", 9.5f); s.setAlignmentX(0.5f); add(s);
            add(Box.createVerticalStrut(16));
            JComponent div = new JComponent() { { setMaximumSize(new Dimension(Integer.MAX_VALUE, 1)); setPreferredSize(new Dimension(1, 1)); setAlignmentX(0.5f); } 
                protected void paintComponent(Graphics g) { g.setColor(Theme.c("border")); g.fillRect(0, 0, getWidth(), 1); } };
            add(div);
            add(Box.createVerticalStrut(12));

            // connection status indicator
            JComponent conn = new JComponent() {
                { setMaximumSize(new Dimension(Integer.MAX_VALUE, 24)); setPreferredSize(new Dimension(1, 24)); setAlignmentX(0.5f); }
                protected void paintComponent(Graphics g) {
                    Graphics2D g2 = Ui.aa(g);
                    // A null bridge is treated the same as a disconnected one.
                    boolean up = app.bridge != null && app.bridge.connected();
                    g2.setColor(Theme.c(up ? "safe_lt" : "txt3"));
                    g2.fillOval(10, 9, 7, 7);
                    g2.setFont(Theme.font(11f));
                    g2.setColor(Theme.c(up ? "safe_lt" : "txt2"));
                    FontMetrics fm = g2.getFontMetrics();
                    g2.drawString(up ? "Extension connected" : "Extension offline", 24, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
                    g2.dispose();
                }
            };
            add(conn);
            add(Box.createVerticalStrut(10));

            for (int i = 0; i < NAV.length; i++) {
                NavBtn b = new NavBtn(NAV[i], ICONS[i]);
                // The LinkedHashMap keeps the buttons in NAV order.
                btns.put(NAV[i], b);
                b.setAlignmentX(0.5f);
                add(b);
                add(Box.createVerticalStrut(2));
            }
            // The glue takes up the spare height, pinning the lock button to the bottom of the
            // sidebar.
            add(Box.createVerticalGlue());
            Ui.Btn lock = new Ui.Btn("Lock SafeCookie", Ui.Style.GHOST);
            lock.setAlignmentX(0.5f);
            lock.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
            lock.addActionListener(e -> app.lockAndExit());
            add(lock);
        }
        @Override protected void paintComponent(Graphics g) {
            g.setColor(Theme.c("sidebar")); g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(Theme.c("border")); g.fillRect(getWidth() - 1, 0, 1, getHeight()); // right divider
        }
    }

    final class NavBtn extends JComponent {
        private final String name, icon;
        /**
         * Hover fraction from 0 to 1, eased by anim and used to fade the background and blend the
         * text colour.
         */
        private float t = 0;
        private boolean over;
        private final Timer anim = new Timer(15, null);
        NavBtn(String name, String icon) {
            this.name = name; this.icon = icon;
            setPreferredSize(new Dimension(10, 40));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // Each 15 ms tick moves t 35% of the remaining distance toward 1 while hovered, or
            // toward 0 otherwise. From 0 this gives 0.35, then 0.5775, and so on. The gap shrinks
            // by 0.65 per tick, so the timer stops after about 10 ticks (0.65^10 ≈ 0.013 < 0.02).
            anim.addActionListener(e -> { t += ((over ? 1f : 0f) - t) * 0.35f; if (Math.abs((over ? 1f : 0f) - t) < 0.02f) anim.stop(); repaint(); });
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { over = true; anim.start(); }
                @Override public void mouseExited(MouseEvent e) { over = false; anim.start(); }
                // Navigation uses the button's label, so the label must equal a NAV key.
                @Override public void mouseClicked(MouseEvent e) { navigate(name); }
            });
        }
        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = Ui.aa(g);
            // The active page gets the gradient whatever the hover state. Inactive buttons get a
            // hover fill with alpha 255·t, skipped below 0.01.
            boolean active = name.equals(current);
            int w = getWidth(), h = getHeight();
            java.awt.geom.RoundRectangle2D.Double pill = new java.awt.geom.RoundRectangle2D.Double(0, 0, w, h, 12, 12);
            if (active) {
                g2.setPaint(new GradientPaint(0, 0, Theme.c("acc_dk"), w, 0, Theme.c("nav_end")));
                g2.fill(pill);
            } else if (t > 0.01f) {
                g2.setColor(Theme.alpha(Theme.c("card_h"), (int)(255 * t)));
                g2.fill(pill);
            }
            // Inactive text fades from txt2 toward txt as t rises.
            Color fg = active ? Theme.c("nav_fg") : Theme.mix(Theme.c("txt2"), Theme.c("txt"), t);
            g2.setFont(active ? Theme.bold(13f) : Theme.font(13f));
            g2.setColor(fg);
            FontMetrics fm = g2.getFontMetrics();
            g2.drawString(name, 18, (h - fm.getHeight()) / 2 + fm.getAscent());
            g2.dispose();
        }
    }

    /** Refresh one page; no-op if it hasn't been built yet. */
    public void refreshPage(String pageName) {
        // Looks up the page without building it, so pages that were never visited are not created
        // here.
        Pg p = pages.get(pageName);
        if (p != null) p.refresh();
    }

    // --- System tray: lets you change the protection settings without opening the window ---
    private TrayIcon tray;
    private CheckboxMenuItem trkItem, adsItem;
    private boolean trayExiting = false;

    /** Sync the tray menu checkboxes (and the icon's tooltip) to the saved protection settings. */
    public void syncTray() {
        // All tray updates run on the event dispatch thread: directly if already on it, otherwise
        // queued. The guard makes the update a no-op before installTray succeeds.
        Runnable r = () -> {
            if (tray == null || trkItem == null) return;
            try {
                Map<String, Object> prot = Tracking.settings(app.cfg);
                boolean t = Json.bool(prot.get("master_tracking")), a = Json.bool(prot.get("master_ads"));
                trkItem.setState(t); adsItem.setState(a);
                tray.setToolTip("SafeCookie  ·  Trackers " + (t ? "ON" : "OFF") + "  ·  Ads " + (a ? "ON" : "OFF"));
            } catch (Exception ex) { AppPaths.logError("Tray menu sync failed", ex); }
        };
        if (SwingUtilities.isEventDispatchThread()) r.run(); else SwingUtilities.invokeLater(r);
    }

    private void setProtection(String key, boolean on) {
        // Changes only the given key through Tracking.commit. A failure is logged, and the menu
        // and Security page are then resynced from the saved settings in either case.
        try { Tracking.commit(app.cfg, app.bridge, m -> m.put(key, on)); }
        catch (Exception ex) { AppPaths.logError("Tray: could not change the protection setting", ex); }
        syncTray();
        refreshPage("Security");   // keep the Security screen in sync behind the tray
    }

    /** Install the tray icon (Open / protection toggles / Exit). Returns false if the OS has no tray. */
    public boolean installTray(Runnable onOpen) {
        // Nothing is created when the platform has no tray, so hasTray stays false.
        if (!SystemTray.isSupported()) return false;
        try {
            PopupMenu menu = new PopupMenu();
            MenuItem open = new MenuItem("Open SafeCookie");
            MenuItem exit = new MenuItem("Exit");
            open.setFont(new Font("Dialog", Font.BOLD, 12));
            open.addActionListener(e -> onOpen.run());
            // The icon is removed before lockAndExit runs.
            exit.addActionListener(e -> { trayExiting = true; removeTray(); app.lockAndExit(); });
            trkItem = new CheckboxMenuItem("Tracker Protection");
            adsItem = new CheckboxMenuItem("Ad Blocker");
            // Each checkbox passes its new checked state as the value for its setting key.
            trkItem.addItemListener(e -> setProtection("master_tracking", e.getStateChange() == ItemEvent.SELECTED));
            adsItem.addItemListener(e -> setProtection("master_ads", e.getStateChange() == ItemEvent.SELECTED));
            menu.add(open); menu.addSeparator(); menu.add(trkItem); menu.add(adsItem); menu.addSeparator(); menu.add(exit);
            tray = new TrayIcon(Logos.windowIcon(32), "SafeCookie", menu);
            tray.setImageAutoSize(true);
            tray.addActionListener(e -> onOpen.run());             // activating the icon opens the window
            // Sync the toggles to the CURRENT settings whenever the menu is about to be shown.
            tray.addMouseListener(new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e)  { syncTray(); }
                @Override public void mouseReleased(MouseEvent e) { syncTray(); }
            });
            SystemTray.getSystemTray().add(tray);
            // The initial sync runs once the icon is added.
            syncTray();
            return true;
        } catch (Exception ex) { AppPaths.logError("Tray icon failed", ex); tray = null; return false; }
    }

    public boolean hasTray() { return tray != null; }

    /** Show a tray notification balloon. */
    public void notifyTray(String msg) {
        // Does nothing when no tray is installed.
        if (tray != null) tray.displayMessage("SafeCookie", msg, TrayIcon.MessageType.INFO);
    }

    /** Remove the tray icon (on exit). */
    public void removeTray() {
        if (tray != null) {
            // Removal errors are ignored and the field is cleared either way, so repeated calls do
            // nothing.
            try { SystemTray.getSystemTray().remove(tray); } catch (Exception ignored) {}
            tray = null;
        }
    }
}
