/*
 * Holds two fixed colour palettes keyed by role name and keeps track of which one is active.
 * Components look up colours with c() when they paint, so a call to set() swaps every colour at
 * once and then runs the registered change listeners. The font helpers pick the first available
 * family from a fixed preference list, cache it, and fall back to the logical SansSerif font.
 */
package app.safecookie.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Two palettes (Black &amp; White light/dark). Components resolve colours through
 * {@link #c(String)} at paint time; on a theme switch {@link #set} fires the
 * registered listeners.
 */
public final class Theme {
    private Theme() {}

    private static Map<String, Color> map(String... kv) {
        Map<String, Color> m = new LinkedHashMap<>();
        // Arguments come in key/value pairs. An odd count throws ArrayIndexOutOfBounds, and a
        // malformed colour makes Color.decode throw. LinkedHashMap keeps the declared order.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], Color.decode(kv[i + 1]));
        return m;
    }

    public static final Map<String, Color> DARK = map(
        "bg", "#000000", "bg2", "#0B0B0B", "sidebar", "#050505",
        "card", "#111111", "card_h", "#1A1A1A", "card_hot", "#2A2A2A",
        "popup", "#0D0D0D", "border", "#242424", "border2", "#3A3A3A",
        "accent", "#FFFFFF", "acc_dk", "#2A2A2A", "acc_lt", "#EDEDED",
        "acc_hot", "#FFFFFF", "acc_press", "#B0B0B0", "nav_end", "#3D3D3D",
        "nav_fg", "#FFFFFF", "on_accent", "#000000", "danger", "#B3261E",
        "dng_lt", "#FF5A52", "dng_h", "#D93A32", "safe", "#1F7A3A",
        "safe_lt", "#3DD56D", "safe_h", "#2A9A4D", "txt", "#FFFFFF",
        "txt2", "#A3A3A3", "txt3", "#5E5E5E");

    public static final Map<String, Color> LIGHT = map(
        "bg", "#F2F2F2", "bg2", "#E9E9E9", "sidebar", "#FFFFFF",
        "card", "#FFFFFF", "card_h", "#F5F5F5", "card_hot", "#E6E6E6",
        "popup", "#FFFFFF", "border", "#DEDEDE", "border2", "#C4C4C4",
        "accent", "#000000", "acc_dk", "#E2E2E2", "acc_lt", "#2B2B2B",
        "acc_hot", "#444444", "acc_press", "#1A1A1A", "nav_end", "#CFCFCF",
        "nav_fg", "#000000", "on_accent", "#FFFFFF", "danger", "#FBDAD7",
        "dng_lt", "#C4281C", "dng_h", "#F4B8B2", "safe", "#D5EFDC",
        "safe_lt", "#17803A", "safe_h", "#B4E0BF", "txt", "#0A0A0A",
        "txt2", "#5A5A5A", "txt3", "#8F8F8F");

    /**
     * Unsynchronised static state. set() replaces cur before running listeners, so any listener
     * that calls c() already gets the new palette.
     */
    private static Map<String, Color> cur = DARK;
    private static boolean dark = true;
    /**
     * A copy-on-write list, so a listener can register during set() without a
     * ConcurrentModificationException. Each entry runs once per set() call.
     */
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    /** A palette colour by role, e.g. {@code c("accent")}. */
    public static Color c(String key) {
        Color x = cur.get(key);
        // An unknown role paints magenta instead of throwing, which makes a misspelled key easy to
        // spot on screen.
        return x != null ? x : Color.MAGENTA;
    }

    public static boolean isDark() { return dark; }

    /** Switch palette and tell every listener to repaint. */
    public static void set(boolean toDark) {
        dark = toDark;
        cur = toDark ? DARK : LIGHT;
        for (Runnable r : LISTENERS) r.run();
    }

    public static void onChange(Runnable r) { LISTENERS.add(r); }

    public static Color alpha(Color col, int a) {
        // Keeps the RGB and replaces alpha. An a outside 0..255 makes the Color constructor throw
        // IllegalArgumentException.
        return new Color(col.getRed(), col.getGreen(), col.getBlue(), a);
    }

    /** Linear mix of two colours (t in 0..1). */
    public static Color mix(Color a, Color b, float t) {
        // t = 0 gives a and t = 1 gives b. A red channel from 0 to 200 at t = 0.25 gives 50. Alpha
        // is not mixed, so the result is opaque.
        return new Color(Math.round(a.getRed() + (b.getRed() - a.getRed()) * t),
                Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * t),
                Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * t));
    }

    /* ---- typography: prefer the platform UI face ---- */
    private static final Map<String, Boolean> FAMILY_OK = new HashMap<>();
    private static String family;

    public static String family() {
        // The family is computed once per run; after that, the cached name is returned without
        // querying installed fonts.
        if (family != null) return family;
        Set<String> have = new HashSet<>(Arrays.asList(GraphicsEnvironment
                .getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
        for (String f : new String[]{"Segoe UI Variable Text", "Segoe UI", "Inter", "SF Pro Text",
                "Helvetica Neue", "Noto Sans", "Open Sans", "DejaVu Sans"}) {
            // The first installed name in list order wins and is stored in family.
            if (have.contains(f)) return family = f;
        }
        return family = "SansSerif";
    }

    /**
     * Builds at size 1, then deriveFont(float) sets the size, which allows fractional sizes such
     * as 12.5.
     */
    public static Font font(float size)  { return new Font(family(), Font.PLAIN, 1).deriveFont(size); }
    public static Font bold(float size)  { return new Font(family(), Font.BOLD, 1).deriveFont(size); }
    public static Font mono(float size)  { return new Font(Font.MONOSPACED, Font.BOLD, 1).deriveFont(size); }
}
