package app.safecookie.ui;

import app.safecookie.core.AppPaths;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** The brand artwork: the full logo for in-product use and the
 *  square icon for the window/taskbar. Loaded from the icons
 *  folder when present. */
public final class Logos {
	private Logos() {
	}

	/**
	 * RAW also stores null for files that are missing or unreadable, so each file is looked up at
	 * most once per run.
	 */
	private static final Map<String, BufferedImage> RAW = new HashMap<>();
	private static final Map<String, BufferedImage> SCALED = new HashMap<>();

	private static BufferedImage raw(String file) {
		synchronized (RAW) {
			// containsKey is needed because get cannot tell a cached miss from a file not yet
			// tried.
			if (RAW.containsKey(file)) {
				return RAW.get(file);
			}
			BufferedImage img = null;
			Path p = AppPaths.iconsDir().resolve(file);
			try {
				if (Files.isRegularFile(p)) {
					img = ImageIO.read(p.toFile());
				}
			} catch (IOException | RuntimeException ignored) {
			}
			RAW.put(file, img);
			return img;
		}
	}

	/** The in-product logomark matched to the active theme. */
	public static BufferedImage logo() {
		return raw(Theme.isDark() ? "logo_dark.png" : "logo_light.png");
	}

	/** The square window/taskbar icon. */
	public static BufferedImage icon() {
		BufferedImage i = raw("icon.png");
		// Fallback order: icon.png, then logo_dark.png, then logo_light.png; null if none load.
		return i != null ? i : (raw("logo_dark.png") != null ? raw("logo_dark.png") : raw("logo_light.png"));
	}

	public static boolean has() {
		return logo() != null;
	}

	/** Downscale once per target size, halving step by step before the final resize. */
	static BufferedImage fit(BufferedImage src, int maxSide) {
		// Cached per source image, by identity hash, and per target size.
		String key = System.identityHashCode(src) + ":" + maxSide;
		synchronized (SCALED) {
			BufferedImage cached = SCALED.get(key);
			if (cached != null) {
				return cached;
			}
			// Fits the longer side to maxSide and keeps the aspect ratio; 1024x512 at 64 gives f =
			// 0.0625, so 64x32.
			double f = Math.min(maxSide / (double) src.getWidth(), maxSide / (double) src.getHeight());
			int w = Math.max(1, (int) Math.round(src.getWidth() * f));
			int h = Math.max(1, (int) Math.round(src.getHeight() * f));
			BufferedImage cur = src;
			// Halves while both halves stay at least the target: 1024x512 goes to 512x256,
			// 256x128, 128x64 and then 64x32, so no final resize is needed. A source smaller than
			// the target skips this loop and is scaled up once.
			while (cur.getWidth() / 2 >= w && cur.getHeight() / 2 >= h) {
				cur = step(cur, cur.getWidth() / 2, cur.getHeight() / 2);
			}
			if (cur.getWidth() != w || cur.getHeight() != h) {
				cur = step(cur, w, h);
			}
			SCALED.put(key, cur);
			return cur;
		}
	}

	private static BufferedImage step(BufferedImage src, int w, int h) {
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		return out;
	}

	/** Draws the logo centred within a box of {@code size} px; returns true if drawn. */
	public static boolean draw(Graphics2D g, int x, int y, int size) {
		BufferedImage logo = logo();
		if (logo == null) {
			return false;
		}
		BufferedImage fit = fit(logo, size);
		// Centres the fitted image in the box; integer division can leave it one pixel off centre.
		g.drawImage(fit, x + (size - fit.getWidth()) / 2, y + (size - fit.getHeight()) / 2, null);
		return true;
	}

	/** A square raster for the window/taskbar icon, drawn from the vector mark when no icon file exists. */
	public static BufferedImage windowIcon(int size) {
		BufferedImage icon = icon();
		if (icon != null) {
			return fit(icon, size);
		}
		// vector fallback when no icon file is available
		BufferedImage im = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = Ui.aa(im.getGraphics());
		g.setColor(Color.WHITE);
		// White rounded tile with a 1 px margin and corners of a third of the size; the cookie
		// mark is inset 20% and fills 60%.
		g.fillRoundRect(1, 1, size - 2, size - 2, size / 3, size / 3);
		Icons.draw(g, "cookie", size * 0.2, size * 0.2, size * 0.6, Color.BLACK, 2f);
		g.dispose();
		return im;
	}
}
