/*
 * Abstract base for the app's content pages: it keeps the App reference, pads each page with an
 * empty border, and offers two hooks that the shell calls during navigation, refresh and onHide.
 * It also provides widget builders for the pages: a live search field with a matching filter
 * predicate, a header button, an empty-state note, an initials avatar and a status chip. The
 * painted widgets look up their colours and fonts through Theme keys each time they paint.
 */
package app.safecookie.ui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Base page; provides search and common widget builders. */
public abstract class Pg extends Ui.Page {
    protected final App app;
    protected Pg(App a){ this.app=a; setBorder(new EmptyBorder(28,30,20,30)); }
    /**
     * Default no-op. The shell calls this when an already-built page is shown again, but not when
     * the page is first created.
     */
    public void refresh(){}

    /** Called when the user navigates away to another page. */
    public void onHide() {}

    /** Case-insensitive substring match across the given fields (search helper). */
    protected static boolean match(String q, Object... fields){
        // A null or blank query matches everything, so clearing the search box shows every row.
        String s = q == null ? "" : q.trim().toLowerCase();
        if(s.isEmpty()) return true;
        // Null fields count as an empty string and other objects are compared by their
        // String.valueOf text, so numbers match too. For example, the query " Gm " becomes "gm"
        // and matches "Gmail".
        for(Object f: fields) if(String.valueOf(f == null ? "" : f).toLowerCase().contains(s)) return true;
        return false;
    }
    /** A compact search box that calls onChange while typing. */
    protected Ui.TField search(String ghost, Runnable onChange){
        Ui.TField f = new Ui.TField(ghost).pill(210,34);
        // All three document events run onChange, so each insertion, deletion or attribute change
        // re-runs the caller's filter.
        f.getDocument().addDocumentListener(new DocumentListener(){
            public void insertUpdate(DocumentEvent e){onChange.run();}
            public void removeUpdate(DocumentEvent e){onChange.run();}
            public void changedUpdate(DocumentEvent e){onChange.run();}
        });
        return f;
    }
    /** A primary action sized for headers. */
    protected static Ui.Btn primary(String text, String icon){
        Ui.Btn b=new Ui.Btn(text);
        if(icon!=null) b.icon(icon);
        // The width is at least 130 px and grows to the text's preferred width when the label is
        // longer; the height is fixed at 36.
        b.size(Math.max(130,b.getPreferredSize().width),36);
        return b;
    }
    /** Centered muted note used as an empty state. */
    protected JLabel emptyNote(String s){ Ui.TLabel l=Ui.muted(Ui.wrap(s,420),13f); l.setHorizontalAlignment(SwingConstants.CENTER); return l; }

    /** A circular initials avatar. */
    public static JComponent bubble(String s,int sz){
        // Preferred, minimum and maximum are all set to sz, so layouts cannot stretch or squash
        // the circle.
        return new JComponent(){ { setPreferredSize(new Dimension(sz,sz)); setMinimumSize(new Dimension(sz,sz)); setMaximumSize(new Dimension(sz,sz)); }
            protected void paintComponent(Graphics g){ Graphics2D g2=Ui.aa(g);
                g2.setColor(Theme.c("card_hot")); g2.fillOval(0,0,sz-1,sz-1);
                g2.setColor(Theme.c("border2")); g2.drawOval(0,0,sz-1,sz-1);
                g2.setFont(Theme.bold(sz*0.36f)); g2.setColor(Theme.c("txt"));
                // Only the first two characters are drawn; they are centred horizontally, with the
                // baseline placed so the font height is centred vertically.
                FontMetrics fm=g2.getFontMetrics(); String t=s.length()>2?s.substring(0,2):s;
                g2.drawString(t,(sz-fm.stringWidth(t))/2,(sz-fm.getHeight())/2+fm.getAscent()); g2.dispose(); } };
    }
    /**
     * Initials come from the first letters of the first two whitespace-separated words, for
     * example "red fox" gives "RF". A single word gives its first two letters ("bob" gives "BO"),
     * and null or blank input gives "?".
     */
    public static String initials(String a){ a=a==null?"":a.trim(); if(a.isEmpty()) return "?"; String[] p=a.split("\\s+");
        return((p.length>1?""+p[0].charAt(0)+p[1].charAt(0):a.substring(0,Math.min(2,a.length()))).toUpperCase()); }

    /** Small status label with a colored dot. */
    public static JComponent chip(String t,String ckey){
        // The width is the text width at 11pt plus 26 px, which leaves room for the 8 px dot at x
        // 2, the text starting at x 16, and a small right margin.
        return new JComponent(){ { setPreferredSize(new Dimension(getFontMetrics(Theme.font(11f)).stringWidth(t)+26,20)); }
            protected void paintComponent(Graphics g){ Graphics2D g2=Ui.aa(g);
                g2.setColor(Theme.c(ckey)); g2.fillOval(2,6,8,8);
                g2.setFont(Theme.font(11f)); g2.setColor(Theme.c("txt2"));
                FontMetrics fm=g2.getFontMetrics();
                g2.drawString(t,16,(getHeight()-fm.getHeight())/2+fm.getAscent()); g2.dispose(); } };
    }
}
