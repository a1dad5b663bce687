/*
 * Builds the Swing components and helpers the application's screens are assembled from: rounded
 * cards, buttons, a toggle, themed text and password fields, scroll panes, a reflowing grid, page
 * headers, toasts and modal dialogs. Each custom painter starts from aa, which returns an
 * anti-aliased copy of the Graphics that the painter disposes itself. Colours are kept as Theme
 * keys and resolved at every paint or getter call, never stored as Color objects. Hover, press and
 * toggle states are animated by a Swing Timer that moves a float toward 0 or 1 by a fixed fraction
 * per tick, snaps or stops within 0.02, and repaints; paint code passes that float as the weight
 * to Theme.mix. pageHeader wraps titleRow, and confirm and message fill a Dlg and block until it
 * is disposed.
 */
package app.safecookie.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.RoundRectangle2D;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Skeleton UI primitives. Everything is a painted rounded surface, a colour,
 * geometry and an animated state transition.
 * All colours come from Theme so they flip light/dark on the fly.
 */
public final class Ui {
    /**
     * Holds only static helpers and nested types, so it is never instantiated.
     */
    private Ui() {}

    /**
     * g.create() gives a separate Graphics so these hints never leak into the caller's context;
     * every painter in this file disposes the copy when done.
     */
    public static Graphics2D aa(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // LCD_HRGB subpixel text rendering assumes a horizontal RGB pixel order.
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
        // STROKE_PURE keeps stroke geometry unadjusted, so the 0.5 px offsets used by the shapes
        // below put 1 px outlines on pixel centres.
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        return g2;
    }

    /** Label that re-resolves its colour from Theme at paint time. */
    public static class TLabel extends JLabel {
        /**
         * Theme key for the text colour; null falls back to whatever foreground was set on the
         * JLabel normally.
         */
        private String key;
        public TLabel(String text, float size, boolean bold, String key) {
            super(text);
            this.key = key;
            setFont(bold ? Theme.bold(size) : Theme.font(size));
            setOpaque(false);
        }
        /**
         * Swaps the key and repaints; returns this so it can be chained after a factory call.
         */
        public TLabel color(String key) { this.key = key; repaint(); return this; }
        /**
         * Resolved on every call, so a theme switch shows up on the next repaint without touching
         * the label.
         */
        @Override public Color getForeground() { return key == null ? super.getForeground() : Theme.c(key); }
        @Override public void setFont(Font f) { super.setFont(f); }
    }

    public static TLabel label(String text, float size, boolean bold, String key) {
        return new TLabel(text, size, bold, key);
    }

    /**
     * The three shorthands differ only in key and weight: label is plain "txt", muted is plain
     * "txt2", title is bold "txt".
     */
    public static TLabel label(String text, float size) { return new TLabel(text, size, false, "txt"); }
    public static TLabel muted(String text, float size) { return new TLabel(text, size, false, "txt2"); }
    public static TLabel title(String text, float size) { return new TLabel(text, size, true, "txt"); }

    /** Escapes a string into <html> with a fixed width so labels wrap instead of stretching. */
    public static String wrap(String html, int width) {
        // & is escaped before < so the &lt; entities are not escaped again. Newlines become <br>.
        // The fixed CSS width makes the label wrap.
        return "<html><body style='width:" + width + "px'>"
            + html.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>")
            + "</body></html>";
    }

    /** Rounded surface panel. Anti-aliased, painted in Theme colours. */
    public static class Card extends JPanel {
        /**
         * Arc diameter in pixels, used as both arc width and height of the rounded rectangle.
         */
        public int radius = 16;
        /**
         * fill and border hold Theme keys resolved at paint time; Dlg reassigns them for its popup
         * surface.
         */
        public String fill = "card";
            public String border = "border";
        /**
         * Null means that part of the card keeps its base colour on hover; both are set by
         * hoverable.
         */
        public String hoverFill = null, hoverBorder = null;
        /**
         * Target of the hover animation: true while the pointer is over the card or any of its
         * children.
         */
        public boolean hover = false;
        /**
         * False skips the outline stroke entirely, leaving only the filled shape.
         */
        public boolean outline = true;
        /**
         * Current hover progress from 0 (base look) to 1 (hover look), eased by anim.
         */
        private float blend = 0f;
        /**
         * Ticks every 15 ms; it is started on enter or exit and stops itself once blend reaches
         * its target.
         */
        private final Timer anim = new Timer(15, null);
        private Runnable click;

        public Card() { this(new BorderLayout()); }
        public Card(LayoutManager lm) {
            super(lm);
            setOpaque(false);
            // Each tick closes 35% of the remaining gap: from 0 toward 1 the gap is 0.65^n, which
            // drops under 0.02 after 10 ticks (about 150 ms), when blend snaps exactly to the
            // target and the timer stops.
            anim.addActionListener(e -> {
                float t = hover ? 1f : 0f;
                blend += (t - blend) * 0.35f;
                if (Math.abs(t - blend) < 0.02f) { blend = t; anim.stop(); }
                repaint();
            });
        }

        /**
         * Records the hover keys and installs enter/exit handling; without this call blend stays
         * at 0 and the card never changes on hover.
         */
        public Card hoverable(String fillKey, String borderKey) {
            hoverFill = fillKey; hoverBorder = borderKey;
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hover = true; anim.start(); }
                @Override public void mouseExited(MouseEvent e) {
                    // Swing sends mouseExited to the card when the pointer moves onto one of its
                    // children, so the point is converted into card coordinates and hover is only
                    // cleared once it has really left the card's bounds.
                    Point p = SwingUtilities.convertPoint((Component) e.getSource(), e.getPoint(), Card.this);
                    if (!contains(p)) { hover = false; anim.start(); }
                }
            });
            return this;
        }

        /**
         * The listener reads the click field at click time, so reassigning it via a later call
         * changes what runs.
         */
        public Card onClick(Runnable r) {
            this.click = r;
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) { if (click != null) click.run(); }
            });
            return this;
        }

        /**
         * Insets are top, left, bottom, right; they only shrink the area given to the layout,
         * while the painted surface still fills the full bounds.
         */
        public Card pad(int t, int l, int b, int r) { setBorder(new EmptyBorder(t, l, b, r)); return this; }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = aa(g);
            // Using size minus one with a 0.5 offset keeps the 1 px outline on pixel centres
            // inside the bounds, so the right and bottom edges are not clipped.
            int w = getWidth() - 1, h = getHeight() - 1;
            Color f = Theme.c(fill), b = Theme.c(border);
            // Hover colours are blended over the base ones with blend as the weight, so the fill
            // fades rather than jumps.
            if (hoverFill != null) f = Theme.mix(f, Theme.c(hoverFill), blend);
            if (hoverBorder != null) b = Theme.mix(b, Theme.c(hoverBorder), blend);
            RoundRectangle2D.Double shape = new RoundRectangle2D.Double(0.5, 0.5, w, h, radius, radius);
            g2.setColor(f);
            g2.fill(shape);
            if (outline) { g2.setColor(b); g2.setStroke(new BasicStroke(1f)); g2.draw(shape); }
            g2.dispose();
            // Called after the custom fill; because the panel is non-opaque the JPanel UI does not
            // paint a background over the rounded shape.
            super.paintComponent(g);
        }
    }

    /** single-row flow that never grows vertically; children are centred vertically. */
    public static JPanel hrow(final int gap) {
        // Null layout with doLayout overridden below; the instance initializer makes the row
        // transparent.
        return new JPanel(null) {{ setOpaque(false); }
            // Width is the sum of child widths with gap between them: children 40 and 60 wide with
            // gap 8 give 40+8+60+8-8 = 108; height is the tallest child, and an empty row is 0 by
            // 0.
            @Override public Dimension getPreferredSize() {
                int w = 0, h = 0;
                for (Component c : getComponents()) {
                    Dimension d = c.getPreferredSize();
                    w += d.width + gap; h = Math.max(h, d.height);
                }
                return new Dimension(Math.max(0, w - gap), h);
            }
            // Pinning the maximum height to the preferred one stops BoxLayout parents such as VBox
            // from stretching the row vertically, while width may grow freely.
            @Override public Dimension getMaximumSize() { return new Dimension(Integer.MAX_VALUE, getPreferredSize().height); }
            // Children get their preferred sizes, placed left to right and centred vertically,
            // e.g. a 26 px child in a 40 px row sits at y 7; they are never shrunk, so a row
            // narrower than its content lets the last children run past its right edge.
            @Override public void doLayout() {
                int x = 0;
                for (Component c : getComponents()) {
                    Dimension d = c.getPreferredSize();
                    c.setBounds(x, (getHeight() - d.height) / 2, d.width, d.height);
                    x += d.width + gap;
                }
            }
        };
    }

    /** transparent panel with the given layout. */
    public static JPanel clear(LayoutManager lm) {
        JPanel p = new JPanel(lm);
        p.setOpaque(false);
        return p;
    }

    /** flat page surface (no card) painted with the theme background. */
    public static class Page extends JPanel {
        public Page() { super(new BorderLayout()); setOpaque(true); }
        /**
         * Resolved per call, so the opaque fill follows the current theme.
         */
        @Override public Color getBackground() { return Theme.c("bg"); }
    }

    /**
     * GHOST has no case of its own in Btn's paint switch; it takes the default branch, the only
     * one that draws a border.
     */
    public enum Style { PRIMARY, GHOST, DANGER, SOFT }

    public static class Btn extends JButton {
        private final Style style;
        /**
         * blend tracks hover and press tracks the pressed state, each from 0 to 1.
         */
        private float blend = 0f, press = 0f;
        private boolean over = false;
        /**
         * Icons key drawn left of the label; null means text only.
         */
        private String icon;
        private final Timer anim = new Timer(15, null);

        public Btn(String label) { this(label, Style.PRIMARY); }
        public Btn(String label, Style style) {
            super(label);
            this.style = style;
            setFont(Theme.bold(12.5f));
            setFocusPainted(false);
            setBorderPainted(false);
            setContentAreaFilled(false);
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setMargin(new Insets(0, 0, 0, 0));
            // Width is the bold label width plus 40 px padding, at least 96: a 70 px label gives
            // 110, a 30 px one gives 96; height is 38. It is measured once here, so later setText
            // calls do not resize the button.
            setPreferredSize(new Dimension(Math.max(96, getFontMetrics(getFont()).stringWidth(label) + 40), 38));
            // Hover eases at 35% and press at 50% per tick, the press target being read from the
            // button model each tick; the timer only stops once both are within 0.02 of their
            // targets.
            anim.addActionListener(e -> {
                blend += ((over ? 1f : 0f) - blend) * 0.35f;
                press += ((getModel().isPressed() ? 1f : 0f) - press) * 0.5f;
                if (Math.abs((over ? 1f : 0f) - blend) < 0.02f && Math.abs((getModel().isPressed() ? 1f : 0f) - press) < 0.02f) anim.stop();
                repaint();
            });
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { over = true; anim.start(); }
                @Override public void mouseExited(MouseEvent e) { over = false; anim.start(); }
                // Press and release restart the timer so the press shade animates even when the
                // pointer never crosses the edge.
                @Override public void mousePressed(MouseEvent e) { anim.start(); }
                @Override public void mouseReleased(MouseEvent e) { anim.start(); }
            });
        }

        /**
         * Widens the current preferred size by 24 px to make room for the icon, so it should
         * follow any size call whose width is meant to hold the icon too.
         */
        public Btn icon(String key) { this.icon = key; setPreferredSize(new Dimension(getPreferredSize().width + 24, getPreferredSize().height)); return this; }
        public Btn size(int w, int h) { setPreferredSize(new Dimension(w, h)); return this; }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = aa(g);
            int w = getWidth(), h = getHeight();
            boolean e = isEnabled();
            Color fill, fg, border = null;
            switch (style) {
                case PRIMARY -> {
                    // The weight is the larger of a quarter of hover and the full press, so
                    // hovering shifts at most 25% toward acc_press (blend 1, press 0 gives 0.25)
                    // while a full press reaches it completely.
                    fill = Theme.mix(Theme.c("accent"), Theme.c("acc_press"), Math.max(blend * 0.25f, press));
                    fg = Theme.c("on_accent");
                }
                case DANGER -> {
                    fill = Theme.mix(Theme.c("danger"), Theme.c("dng_h"), blend);
                    // Dark themes use plain white text on the danger fill; light ones use the
                    // dng_lt key.
                    fg = Theme.isDark() ? Color.WHITE : Theme.c("dng_lt");
                }
                case SOFT -> {
                    fill = Theme.mix(Theme.c("card_h"), Theme.c("card_hot"), blend);
                    fg = Theme.c("txt");
                }
                default -> {
                    fill = Theme.mix(Theme.c("card"), Theme.c("card_hot"), blend);
                    fg = Theme.c("txt");
                    border = Theme.mix(Theme.c("border2"), Theme.c("accent"), blend);
                }
            }
            // Disabled buttons move the fill 55% toward the page background and drop the text
            // alpha to 110 of 255, whatever the style.
            if (!e) { fill = Theme.mix(fill, Theme.c("bg"), 0.55f); fg = Theme.alpha(fg, 110); }
            RoundRectangle2D.Double shape = new RoundRectangle2D.Double(0.5, 0.5, w - 1, h - 1, 14, 14);
            g2.setColor(fill);
            g2.fill(shape);
            if (border != null) { g2.setColor(border); g2.draw(shape); }
            FontMetrics fm = g2.getFontMetrics(getFont());
            int tw = fm.stringWidth(getText());
            // The icon takes 18 px plus an 8 px gap, and icon and text are centred as one group:
            // width 130 and text 60 give start (130-60-26)/2 = 22, icon at 22 and text at 48.
            int offset = icon != null ? 26 : 0;
            int start = (w - tw - offset) / 2;
            if (icon != null) {
                Icons.draw(g2, icon, start, (h - 18) / 2.0, 18, fg, 2f);
                start += offset;
            }
            g2.setFont(getFont());
            g2.setColor(fg);
            g2.drawString(getText(), start, (h - fm.getHeight()) / 2 + fm.getAscent());
            g2.dispose();
        }
    }

    /** Icon-only button; hover tints the icon and fades in a hot surface. */
    public static class IconBtn extends JButton {
        private final String icon;
        private float blend = 0f;
        private boolean over;
        private final Timer anim = new Timer(15, null);
        /**
         * Theme keys for the icon colour at rest and at full hover; colors replaces both.
         */
        private String fg = "txt2", fgHot = "txt";
        /**
         * 0 paints a rounded-square hot surface that fades in on hover; 1, set by circle, paints a
         * bordered circle.
         */
        private int ring = 0;
        public IconBtn(String iconKey, String tip) {
            this.icon = iconKey;
            setToolTipText(tip);
            setPreferredSize(new Dimension(34, 34));
            setFocusPainted(false);
            setBorderPainted(false);
            setContentAreaFilled(false);
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            anim.addActionListener(e -> {
                blend += ((over ? 1f : 0f) - blend) * 0.35f;
                if (Math.abs((over ? 1f : 0f) - blend) < 0.02f) anim.stop();
                repaint();
            });
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { over = true; anim.start(); }
                @Override public void mouseExited(MouseEvent e) { over = false; anim.start(); }
            });
        }
        public IconBtn colors(String normal, String hot) { this.fg = normal; this.fgHot = hot; return this; }
        /**
         * Grows the button to 36 px so the circle has room for its outline around the 18 px icon.
         */
        public IconBtn circle() { this.ring = 1; setPreferredSize(new Dimension(36, 36)); return this; }
        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = aa(g);
            int w = getWidth(), h = getHeight();
            if (ring == 1) {
                Color f = Theme.mix(Theme.c("card"), Theme.c("card_h"), blend);
                Color b = Theme.mix(Theme.c("border2"), Theme.c("accent"), blend);
                g2.setColor(f); g2.fillOval(0, 0, w - 1, h - 1);
                g2.setColor(b); g2.drawOval(0, 0, w - 1, h - 1);
            } else {
                // The hot surface's alpha scales with hover: fully transparent at rest, opaque at
                // full hover, 127 halfway.
                g2.setColor(Theme.alpha(Theme.c("card_hot"), (int) (255 * blend)));
                g2.fill(new RoundRectangle2D.Double(0, 0, w, h, 10, 10));
            }
            // The 18 px icon is centred in the button, and its colour shifts from fg to fgHot with
            // the hover weight.
            Icons.draw(g2, icon, (w - 18) / 2.0, (h - 18) / 2.0, 18, Theme.mix(Theme.c(fg), Theme.c(fgHot), blend), 1.9f);
            g2.dispose();
        }
    }

    /** On/off switch — smooth thumb slide with eased motion. */
    public static class Toggle extends JComponent {
        /**
         * on is the logical state and changes at once; pos is the thumb position from 0 (left) to
         * 1 (right) and follows it over several ticks.
         */
        private boolean on;
        private float pos;
        /**
         * 12 ms ticks, each closing 30% of the gap between pos and the target.
         */
        private final Timer anim = new Timer(12, null);
        private Consumer<Boolean> cb;
        public Toggle(boolean initial, Consumer<Boolean> onChange) {
            this.on = initial; this.pos = initial ? 1f : 0f; this.cb = onChange;
            setPreferredSize(new Dimension(46, 26));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            anim.addActionListener(e -> {
                float t = on ? 1f : 0f;
                pos += (t - pos) * 0.3f;
                // Snapping to the exact end stops the easing from approaching the target forever.
                if (Math.abs(t - pos) < 0.02f) { pos = on ? 1f : 0f; anim.stop(); }
                repaint();
            });
            // Any click in the component flips the state and notifies the callback.
            addMouseListener(new MouseAdapter() { @Override public void mouseClicked(MouseEvent e) { set(!on, true); } });
        }
        public boolean isOn() { return on; }
        /**
         * State changes immediately and the callback receives the new value before the slide
         * finishes; fire false lets code sync the switch without triggering the callback.
         */
        public void set(boolean v, boolean fire) { on = v; anim.start(); if (fire && cb != null) cb.accept(on); }
        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = aa(g);
            int w = getWidth(), h = getHeight();
            Color track = Theme.mix(Theme.c("card_hot"), Theme.c("accent"), pos);
            g2.setColor(track);
            // Arcs equal to the height give fully rounded track ends.
            g2.fill(new RoundRectangle2D.Double(0, 0, w, h, h, h));
            // The outline fades out as the switch turns on and is skipped once pos reaches 0.99.
            if (pos < 0.99f) { g2.setColor(Theme.alpha(Theme.c("border2"), (int) (255 * (1f - pos)))); g2.draw(new RoundRectangle2D.Double(0.5, 0.5, w - 1, h - 1, h, h)); }
            // The thumb is h-8 across with a 4 px margin, so its travel is w-(h-8)-8: at 46 by 26
            // that is 18 px across, x running from 4 to 24, leaving 4 px on the right.
            double x = 4 + (w - (h - 8) - 8) * pos;
            g2.setColor(Theme.mix(Theme.c("txt2"), Theme.c("on_accent"), pos));
            g2.fillOval((int) Math.round(x), 4, h - 8, h - 8);
            g2.dispose();
        }
    }

    /** Marker for inputs that paint their own surface and theme colours. */
    public interface Themed {}

    public static class TField extends JTextField implements Themed {
        /**
         * Placeholder drawn while the field is empty; the empty string shows none.
         */
        private String hint = "";
        /**
         * Arc diameter; a radius of 30 or more also makes paintComponent draw the search icon.
         */
        private int radius = 12;
        public TField(String hint) { this.hint = hint; init(); }
        public TField() { init(); }
        private void init() {
            setOpaque(false);
            setFont(Theme.font(13f));
            setBorder(new EmptyBorder(0, 14, 0, 14));
            setPreferredSize(new Dimension(200, 40));
            // Repaint on focus changes because fill and border colours depend on hasFocus.
            addFocusListener(new FocusAdapter() { @Override public void focusGained(FocusEvent e) { repaint(); } @Override public void focusLost(FocusEvent e) { repaint(); } });
            setCaretColor(Theme.c("txt"));
        }
        /**
         * Sets the preferred height equal to the radius, so the arcs round the ends fully; the 34
         * px left inset clears the search icon drawn at x 12. pill(240, 34) gives a 240 by 34
         * field with the icon shown, since 34 is at least 30.
         */
        public TField pill(int w, int r) { radius = r; setPreferredSize(new Dimension(w, r)); setFont(Theme.font(12f)); setBorder(new EmptyBorder(0, 34, 0, 14)); return this; }
        public TField hint(String h) { this.hint = h; return this; }
        /**
         * These getters resolve Theme keys on every call, so text, caret and selection follow
         * theme switches without resetting them.
         */
        @Override public Color getForeground() { return Theme.c("txt"); }
        @Override public Color getCaretColor() { return Theme.c("txt"); }
        @Override public Color getSelectionColor() { return Theme.alpha(Theme.c("accent"), 80); }
        @Override public Color getSelectedTextColor() { return Theme.c("txt"); }
        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = aa(g);
            int w = getWidth() - 1, h = getHeight() - 1;
            RoundRectangle2D.Double shape = new RoundRectangle2D.Double(0.5, 0.5, w, h, radius, radius);
            g2.setColor(Theme.c(hasFocus() ? "card_h" : "card"));
            g2.fill(shape);
            g2.setColor(Theme.c(hasFocus() ? "accent" : "border2"));
            g2.draw(shape);
            if (radius >= 30) Icons.draw(g2, "search", 12, (h - 14) / 2.0 + 0.5, 14, Theme.c("txt3"), 2.2f);
            g2.dispose();
            // The surface is painted first and the text after it, which works because the field is
            // non-opaque and Swing does not fill its background.
            super.paintComponent(g);
            // The hint appears whenever the text is empty, focused or not, and starts at the left
            // inset so it lines up with where typed text begins.
            if (getText().isEmpty() && !hint.isEmpty()) {
                Graphics2D gg = aa(g);
                gg.setFont(getFont()); gg.setColor(Theme.c("txt3"));
                FontMetrics fm = gg.getFontMetrics();
                gg.drawString(hint, getInsets().left, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
                gg.dispose();
            }
        }
    }

    public static class TPass extends JPasswordField implements Themed {
        private String hint = "";
        private boolean reveal = false;
        public TPass(String hint) {
            this.hint = hint;
            setOpaque(false);
            setFont(Theme.font(13f));
            // The 44 px right inset keeps typed text out of the eye icon's area.
            setBorder(new EmptyBorder(0, 14, 0, 44));
            setPreferredSize(new Dimension(280, 42));
            setEchoChar('\u25CF');
            addFocusListener(new FocusAdapter() { @Override public void focusGained(FocusEvent e) { repaint(); } @Override public void focusLost(FocusEvent e) { repaint(); } });
            addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    // Clicks in the rightmost 40 px toggle reveal; echo char 0 tells
                    // JPasswordField to show the text as typed, and the icon colour follows the
                    // same flag.
                    if (e.getX() > getWidth() - 40) { reveal = !reveal; setEchoChar(reveal ? (char) 0 : '\u25CF'); repaint(); }
                }
            });
            // The cursor switches to a hand over exactly the 40 px zone that accepts the reveal
            // click.
            addMouseMotionListener(new MouseMotionAdapter() { @Override public void mouseMoved(MouseEvent e) { setCursor(Cursor.getPredefinedCursor(e.getX() > getWidth() - 40 ? Cursor.HAND_CURSOR : Cursor.TEXT_CURSOR)); } });
        }
        @Override public Color getForeground() { return Theme.c("txt"); }
        @Override public Color getCaretColor() { return Theme.c("txt"); }
        @Override public Color getSelectionColor() { return Theme.alpha(Theme.c("accent"), 80); }
        @Override public Color getSelectedTextColor() { return Theme.c("txt"); }
        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = aa(g);
            int w = getWidth() - 1, h = getHeight() - 1;
            RoundRectangle2D.Double shape = new RoundRectangle2D.Double(0.5, 0.5, w, h, 12, 12);
            g2.setColor(Theme.c(hasFocus() ? "card_h" : "card"));
            g2.fill(shape);
            g2.setColor(Theme.c(hasFocus() ? "accent" : "border2"));
            g2.draw(shape);
            // The eye icon spans from w-32 to w-14, inside the 40 px click zone.
            Icons.draw(g2, "eye", w - 32, (h - 18) / 2.0 + 0.5, 18, Theme.c(reveal ? "txt" : "txt3"), 1.9f);
            g2.dispose();
            super.paintComponent(g);
            // Only the length of the returned array is checked; the hint is drawn in a fixed 13 pt
            // font rather than the field's own.
            if (getPassword().length == 0 && !hint.isEmpty()) {
                Graphics2D gg = aa(g);
                gg.setFont(Theme.font(13f)); gg.setColor(Theme.c("txt3"));
                FontMetrics fm = gg.getFontMetrics();
                gg.drawString(hint, getInsets().left, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
                gg.dispose();
            }
        }
    }

    public static JScrollPane scroll(Component view) {
        // Horizontal scrolling is never offered; VBox and Grid pair with this by tracking the
        // viewport width.
        JScrollPane sp = new JScrollPane(view, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setBorder(null);
        sp.setOpaque(false);
        sp.getViewport().setOpaque(false);
        // Used for views that are not Scrollable; VBox and Grid answer their own 18 px increment.
        sp.getVerticalScrollBar().setUnitIncrement(18);
        sp.getVerticalScrollBar().setPreferredSize(new Dimension(8, 0));
        sp.getVerticalScrollBar().setOpaque(false);
        sp.getVerticalScrollBar().setUI(new BasicScrollBarUI() {
            // Left empty so the default scrollbar colours are not loaded; the overridden track and
            // thumb painters below use Theme.
            @Override protected void configureScrollBarColors() {}
            // Zero-sized buttons take no space, removing the arrow buttons from the bar's layout.
            @Override protected JButton createDecreaseButton(int o) { return zero(); }
            @Override protected JButton createIncreaseButton(int o) { return zero(); }
            private JButton zero() { JButton b = new JButton(); b.setPreferredSize(new Dimension(0, 0)); return b; }
            @Override protected void paintTrack(Graphics g, JComponent c, Rectangle r) {}
            @Override protected void paintThumb(Graphics g, JComponent c, Rectangle r) {
                // The thumb rectangle is empty when the content fits, so nothing is drawn.
                if (r.isEmpty()) return;
                Graphics2D g2 = aa(g);
                // The thumb darkens from alpha 120 to 200 while being dragged.
                Color col = Theme.alpha(Theme.c("txt3"), isDragging ? 200 : 120);
                g2.setColor(col);
                // A 5 px rounded thumb inset 1 px inside the 8 px bar.
                g2.fill(new RoundRectangle2D.Double(r.x + 1, r.y, 5, r.height, 5, 5));
                g2.dispose();
            }
        });
        return sp;
    }

    /** vertical column that always tracks the viewport width, so content never
     *  spills sideways past the window edge. */
    public static class VBox extends JPanel implements Scrollable {
        public VBox() { setOpaque(false); setLayout(new BoxLayout(this, BoxLayout.Y_AXIS)); }
        /**
         * The viewport asks for the box's preferred size.
         */
        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        @Override public int getScrollableUnitIncrement(Rectangle v, int o, int d) { return 18; }
        @Override public int getScrollableBlockIncrement(Rectangle v, int o, int d) { return 120; }
        /**
         * Tracking the width makes the viewport force the box to its own width, so BoxLayout lays
         * children out at that width while height stays free for vertical scrolling.
         */
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }

    /** responsive grid that reflows its columns on resize. */
    public static class Grid extends JPanel implements Scrollable {
        /**
         * Upper bound on the column count; fewer are used when the width cannot fit them.
         */
        private int cols;
        private final int gap, rowH;
        public Grid(int cols, int gap, int rowH) { this.cols = cols; this.gap = gap; this.rowH = rowH; setOpaque(false); setLayout(null); }
        @Override public void doLayout() {
            int n = getComponentCount();
            int w = getWidth();
            // Columns are as many as fit at a 190 px minimum plus gaps, clamped to 1..cols: width
            // 800 and gap 12 give 812/202 = 4, so cols 3 yields 3 columns of (800-24)/3 = 258 px.
            int c = Math.max(1, Math.min(cols, Math.max(1, (w + gap) / (190 + gap))));
            // Integer division leaves any remainder pixels unused at the right edge.
            int cw = (w - gap * (c - 1)) / c;
            for (int i = 0; i < n; i++) {
                Component ch = getComponent(i);
                // Cells are filled row by row: index i goes to column i%c and row i/c, each cell
                // exactly rowH tall.
                ch.setBounds((i % c) * (cw + gap), (i / c) * (rowH + gap), cw, rowH);
            }
        }
        /**
         * Uses the same column formula as doLayout so the preferred height matches what layout
         * produces.
         */
        @Override public Dimension getPreferredSize() {
            int n = getComponentCount();
            // current width, but never narrower than 600.
            int w = Math.max(getWidth(), 600);
            // Before the first layout the width is 0, so the 600 px floor decides the columns used
            // for the initial height.
            int c = Math.max(1, Math.min(cols, Math.max(1, (w + gap) / (190 + gap))));
            // Ceiling division: 7 children in 3 columns give 3 rows and a height of
            // 3*(rowH+gap)-gap.
            int rows = (n + c - 1) / c;
            return new Dimension(w, Math.max(0, rows * (rowH + gap) - gap));
        }
        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        @Override public int getScrollableUnitIncrement(Rectangle v, int o, int d) { return 18; }
        @Override public int getScrollableBlockIncrement(Rectangle v, int o, int d) { return 120; }
        /**
         * The viewport dictates the width, so resizing the window reflows the columns via
         * doLayout.
         */
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }

    /**
     * Builds the heading row: an optional circular back button that runs onBack, the tail text in
     * bold txt and head in bold accent at 28 pt on the left, and search and trailing right-aligned
     * with a 10 px gap; null components are skipped, but tail must not be null.
     */
    public static JPanel titleRow(String tail, String head, Component search, Component trailing, Runnable onBack) {
        JPanel row = clear(new BorderLayout());
        JPanel left = clear(new FlowLayout(FlowLayout.LEFT, 0, 0));
        if (onBack != null) {
            IconBtn back = new IconBtn("back", "Back").circle();
            back.addActionListener(e -> onBack.run());
            left.add(back);
            left.add(Box.createHorizontalStrut(12));
        }
        // An empty tail omits the first label so head stands alone.
        if (!tail.isEmpty()) left.add(title(tail, 28f));
        left.add(label(head, 28f, true, "accent"));
        row.add(left, BorderLayout.WEST);
        JPanel right = clear(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        if (search != null) right.add(search);
        if (trailing != null) right.add(trailing);
        row.add(right, BorderLayout.EAST);
        return row;
    }

    /** title row plus a muted caption line beneath — the standard page header. */
    public static JPanel pageHeader(String tail, String head, String info, Component search, Component trailing, Runnable onBack) {
        // 4 px separate the title row from the caption, and 14 px of bottom padding separate the
        // header from the page content.
        JPanel column = clear(new BorderLayout(0, 4));
        column.add(titleRow(tail, head, search, trailing, onBack), BorderLayout.NORTH);
        column.add(muted(info, 13f), BorderLayout.CENTER);
        column.setBorder(new EmptyBorder(0, 0, 14, 0));
        return column;
    }

    /** toast centred near the bottom of the window; removed after a delay that grows with the line count. */
    public static void toast(Component near, String msg, boolean ok) {
        // A component not inside a window has no root pane, and the toast is then silently
        // skipped.
        JRootPane root = SwingUtilities.getRootPane(near);
        if (root == null) return;
        JLayeredPane lp = root.getLayeredPane();
        // Each line is drawn separately because drawString does not break lines.
        String[] lines = msg.split("\n");
        JPanel p = new JPanel(null) {
            float a = 0f;
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = aa(g);
                int w = getWidth() - 1, h = getHeight() - 1;
                RoundRectangle2D.Double shape = new RoundRectangle2D.Double(0.5, 0.5, w, h, 16, 16);
                g2.setColor(Theme.alpha(Theme.c("popup"), 245));
                g2.fill(shape);
                // ok chooses between two Theme keys for both the outline and the 8 px status dot
                // at the left.
                g2.setColor(Theme.c(ok ? "safe_lt" : "dng_lt"));
                g2.draw(shape);
                g2.fillOval(16, 18, 8, 8);
                g2.setFont(Theme.font(12.5f));
                g2.setColor(Theme.c("txt"));
                FontMetrics fm = g2.getFontMetrics();
                // The first baseline sits 16 px below the top; each further line steps by the line
                // height plus 2.
                int y = 16 + fm.getAscent();
                for (String ln : lines) { g2.drawString(ln, 34, y); y += fm.getHeight() + 2; }
                g2.dispose();
            }
        };
        p.setOpaque(false);
        FontMetrics fm = p.getFontMetrics(Theme.font(12.5f));
        int tw = 0; for (String ln : lines) tw = Math.max(tw, fm.stringWidth(ln));
        // Width is the widest line plus 60 (34 px text indent plus margin), at least 220, and at
        // most the pane width minus 40 unless that is under 220: a 150 px line gives 220, a 400 px
        // line in a 300 px pane gives 260.
        int toastW = Math.min(Math.max(tw + 60, 220), Math.max(220, lp.getWidth() - 40));
        // Height is 28 plus the line height and 2 per line: two lines of 16 px give 64.
        int th = 28 + lines.length * (fm.getHeight() + 2);
        // Centred horizontally, with its bottom 28 px above the bottom of the layered pane.
        int x = (lp.getWidth() - toastW) / 2, y = lp.getHeight() - th - 28;
        p.setBounds(x, y, toastW, th);
        // The popup layer keeps the toast above the normal content of the window.
        lp.add(p, JLayeredPane.POPUP_LAYER);
        lp.repaint();
        // Stays 2400 ms plus 700 per line, capped at 7000: one line lasts 3100 ms, seven lines
        // would be 7300 and are capped.
        Timer rm = new Timer(Math.min(7000, 2400 + lines.length * 700), e -> { lp.remove(p); lp.repaint(); });
        // One-shot, so the toast is removed exactly once.
        rm.setRepeats(false);
        rm.start();
    }

    public static class Dlg extends JDialog {
        /**
         * The rounded surface that holds the dialog's content; callers fill it through content.
         */
        public final Card body = new Card(new BorderLayout());
        public Dlg(Window owner, int w, int h) {
            // Application-modal, so setVisible(true) blocks until the dialog is disposed, which
            // confirm relies on to read its result.
            super(owner, Dialog.ModalityType.APPLICATION_MODAL);
            setUndecorated(true);
            // A fully transparent window background lets the rounded corners and shadow show; the
            // call may throw where per-pixel translucency is unsupported, and the dialog then
            // keeps an opaque background.
            try { setBackground(new Color(0, 0, 0, 0)); } catch (Exception ignored) {}
            body.radius = 22;
            body.fill = "popup";
            body.border = "border2";
            body.setBorder(new EmptyBorder(22, 24, 20, 24));
            JPanel wrap = new JPanel(new BorderLayout()) {
                @Override protected void paintComponent(Graphics g) {
                    Graphics2D g2 = aa(g);
                    // Twelve nested rounded rectangles, each with alpha 7, are drawn from the
                    // outermost (inset 0) to the innermost (inset 11), shifted down and shortened
                    // by 6 px, so overlapping layers build a soft shadow that darkens toward the
                    // card.
                    for (int i = 12; i >= 1; i--) { g2.setColor(new Color(0, 0, 0, 7)); g2.fill(new RoundRectangle2D.Double(12 - i, 14 - i, getWidth() - 2 * (12 - i), getHeight() - 2 * (12 - i) - 6, 22 + i, 22 + i)); }
                    g2.dispose();
                }
            };
            wrap.setOpaque(false);
            // Top 8, sides 12 and bottom 18 px reserve the margin the shadow paints into.
            wrap.setBorder(new EmptyBorder(8, 12, 18, 12));
            wrap.add(body);
            setContentPane(wrap);
            // The extra 24 and 26 px equal the wrapper's border, so w and h are the size of the
            // card itself.
            setSize(w + 24, h + 26);
            setLocationRelativeTo(owner);
            // Escape anywhere in the dialog disposes it, the same as Cancel, so confirm then
            // returns false.
            getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
            // A one-element array lets the two listeners share the mutable press point.
            Point[] drag = {null};
            body.addMouseListener(new MouseAdapter() { @Override public void mousePressed(MouseEvent e) { drag[0] = e.getPoint(); } });
            // Moves the window by the pointer's offset from the press point; because the window
            // follows the pointer, that point stays fixed relative to the body.
            body.addMouseMotionListener(new MouseMotionAdapter() { @Override public void mouseDragged(MouseEvent e) { Point p = getLocation(); setLocation(p.x + e.getX() - drag[0].x, p.y + e.getY() - drag[0].y); } });
        }
        public void content(Component c) { body.add(c, BorderLayout.CENTER); }
    }

    public static boolean confirm(Component near, String title, String body, String okLabel, boolean danger) {
        Window owner = SwingUtilities.getWindowAncestor(near);
        // The height grows 8 px per body line: two lines give 420 by 206.
        Dlg d = new Dlg(owner, 420, 190 + body.split("\n").length * 8);
        // Array so the button listener can record the answer for the code after the blocking
        // setVisible.
        final boolean[] ok = {false};
        JPanel c = clear(new BorderLayout(0, 10));
        c.add(title(title, 18f), BorderLayout.NORTH);
        c.add(muted(wrap(body, 340), 13f), BorderLayout.CENTER);
        JPanel foot = clear(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        Btn cancel = new Btn("Cancel", Style.GHOST);
        Btn go = new Btn(okLabel, danger ? Style.DANGER : Style.PRIMARY);
        cancel.addActionListener(e -> d.dispose());
        // The flag is set before disposing; Cancel, Escape and any other close leave it false.
        go.addActionListener(e -> { ok[0] = true; d.dispose(); });
        foot.add(cancel); foot.add(go);
        c.add(foot, BorderLayout.SOUTH);
        d.content(c);
        // Blocks here until the dialog is disposed, then returns the recorded answer.
        d.setVisible(true);
        return ok[0];
    }

    public static void message(Component near, String title, String body) {
        Window owner = SwingUtilities.getWindowAncestor(near);
        // Grows 18 px per body line, more than confirm's 8, with a 370 px wrap width.
        Dlg d = new Dlg(owner, 440, 170 + body.split("\n").length * 18);
        JPanel c = clear(new BorderLayout(0, 10));
        c.add(title(title, 18f), BorderLayout.NORTH);
        c.add(muted(wrap(body, 370), 13f), BorderLayout.CENTER);
        JPanel foot = clear(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        Btn ok = new Btn("OK");
        ok.addActionListener(e -> d.dispose());
        foot.add(ok);
        c.add(foot, BorderLayout.SOUTH);
        d.content(c);
        // Blocks until OK or Escape disposes the dialog.
        d.setVisible(true);
    }
}
