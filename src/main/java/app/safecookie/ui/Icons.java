/*
 * Draws named line icons on a 24-unit grid, scaled to any pixel size. `draw` works on a copy of
 * the caller's graphics. It moves the origin to the icon's top-left corner, scales by `s / 24` and
 * sets colour and a round stroke, then picks the shapes for `name` with a switch. `icon` wraps
 * `draw` in a Swing `Icon` and asks the supplier for the colour on every paint.
 */
package app.safecookie.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.util.function.Supplier;

import javax.swing.Icon;

/**
 * Vector icons drawn on a 24-unit grid with round caps/joins, scaled
 * to any size.
 */
public final class Icons {
	/**
	 * Only static members; never instantiated.
	 */
	private Icons() {
	}

	/**
	 * `x` and `y` are the top-left corner in device units and `s` is the side in pixels. `w` is in
	 * grid units, because the stroke is set after scaling, so `w = 1.9` at `s = 48` paints about
	 * 3.8 px lines. A null `name` throws `NullPointerException` from the string switch.
	 */
	public static void draw(Graphics2D g, String name, double x, double y, double s, Color col, float w) {
		// The transform, hints, colour and stroke changed below stay on this copy and are
		// discarded by `dispose`, so the caller's graphics state is untouched.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Pure stroke control stops coordinates being nudged to pixel centres, so thin strokes at
		// fractional grid positions keep their shape after scaling.
		g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		g2.translate(x, y);
		// Example: `s = 16` gives `sc ≈ 0.667`, so the grid centre 12 lands at 8 px from `x`.
		double sc = s / 24.0;
		g2.scale(sc, sc);
		g2.setColor(col);
		g2.setStroke(new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		switch (name) {
		case "overview" -> {
			g2.draw(new RoundRectangle2D.Double(3.5, 3.5, 7, 7, 2.2, 2.2));
			g2.draw(new RoundRectangle2D.Double(13.5, 3.5, 7, 7, 2.2, 2.2));
			g2.draw(new RoundRectangle2D.Double(3.5, 13.5, 7, 7, 2.2, 2.2));
			g2.draw(new RoundRectangle2D.Double(13.5, 13.5, 7, 7, 2.2, 2.2));
		}
		case "cookie" -> {
			// Arc angles run counter-clockwise from three o'clock. Start 62 with extent 308 ends
			// at 370, which is 10 degrees, leaving a 52-degree opening at the upper right.
			g2.draw(new Arc2D.Double(3, 3, 18, 18, 62, 308, Arc2D.OPEN));
			g2.fill(new Ellipse2D.Double(8, 9, 1.8, 1.8));
			g2.fill(new Ellipse2D.Double(12.6, 13.6, 1.8, 1.8));
			g2.fill(new Ellipse2D.Double(8.6, 14.8, 1.6, 1.6));
			g2.fill(new Ellipse2D.Double(15.6, 10.4, 1.4, 1.4));
		}
		case "shield" -> {
			Path2D sh = new Path2D.Double();
			sh.moveTo(12, 3);
			sh.lineTo(19.5, 6);
			sh.lineTo(19.5, 11.5);
			sh.curveTo(19.5, 16, 16.3, 19.3, 12, 21);
			sh.curveTo(7.7, 19.3, 4.5, 16, 4.5, 11.5);
			sh.lineTo(4.5, 6);
			sh.closePath();
			g2.draw(sh);
			// These two segments form a tick inside the shield outline.
			g2.draw(new Line2D.Double(8.8, 12, 11, 14.2));
			g2.draw(new Line2D.Double(11, 14.2, 15.4, 9.6));
		}
		case "key" -> {
			g2.draw(new Ellipse2D.Double(3.5, 8.5, 8, 8));
			g2.draw(new Line2D.Double(11, 12.5, 20.5, 12.5));
			g2.draw(new Line2D.Double(17, 12.5, 17, 16));
			g2.draw(new Line2D.Double(20.5, 12.5, 20.5, 15));
		}
		case "list" -> {
			for (int i = 0; i < 3; i++) {
				// Rows sit at y = 6.5, 12 and 17.5. Each dot starts 1.1 above its line with
				// diameter 2.2, so its centre is level with the line.
				g2.draw(new Line2D.Double(8.5, 6.5 + i * 5.5, 20.5, 6.5 + i * 5.5));
				g2.fill(new Ellipse2D.Double(3.2, 5.4 + i * 5.5, 2.2, 2.2));
			}
		}
		case "archive" -> {
			g2.draw(new RoundRectangle2D.Double(3.5, 4.5, 17, 4.5, 1.8, 1.8));
			g2.draw(new RoundRectangle2D.Double(5, 9, 14, 10.5, 1.8, 1.8));
			g2.draw(new Line2D.Double(9.5, 13, 14.5, 13));
		}
		case "gear" -> {
			g2.draw(new Ellipse2D.Double(8.5, 8.5, 7, 7));
			for (int i = 0; i < 8; i++) {
				// Eight teeth, one every 45 degrees, each a radial line from radius 6.2 to 8.6
				// around (12, 12). The ring drawn next has radius 6.2, so each tooth starts on it.
				double a = Math.PI / 4 * i;
				g2.draw(new Line2D.Double(12 + Math.cos(a) * 6.2, 12 + Math.sin(a) * 6.2, 12 + Math.cos(a) * 8.6,
						12 + Math.sin(a) * 8.6));
			}
			g2.draw(new Ellipse2D.Double(5.8, 5.8, 12.4, 12.4));
		}
		case "lock" -> {
			g2.draw(new RoundRectangle2D.Double(5, 10.5, 14, 10, 2.6, 2.6));
			Path2D sh = new Path2D.Double();
			sh.moveTo(8, 10.5);
			sh.lineTo(8, 8);
			// Both control points sit at y = 3.5, so the shackle's top reaches y = (8 + 3·3.5 +
			// 3·3.5 + 8) / 8 ≈ 4.6.
			sh.curveTo(8, 3.5, 16, 3.5, 16, 8);
			sh.lineTo(16, 10.5);
			g2.draw(sh);
			g2.fill(new Ellipse2D.Double(11, 14.2, 2, 2));
		}
		case "plus" -> {
			g2.draw(new Line2D.Double(12, 5, 12, 19));
			g2.draw(new Line2D.Double(5, 12, 19, 12));
		}
		case "search" -> {
			g2.draw(new Ellipse2D.Double(4.5, 4.5, 11, 11));
			g2.draw(new Line2D.Double(14, 14, 19.5, 19.5));
		}
		case "copy" -> {
			g2.draw(new RoundRectangle2D.Double(8.5, 8.5, 11, 11, 2.4, 2.4));
			// The rear sheet is an open path that starts at the front square's top edge and ends
			// at its left edge, so it does not cross the front square.
			Path2D fr = new Path2D.Double();
			fr.moveTo(15.5, 8.5);
			fr.lineTo(15.5, 6);
			fr.curveTo(15.5, 5, 14.9, 4.5, 14, 4.5);
			fr.lineTo(6, 4.5);
			fr.curveTo(5, 4.5, 4.5, 5, 4.5, 6);
			fr.lineTo(4.5, 14);
			fr.curveTo(4.5, 15, 5, 15.5, 6, 15.5);
			fr.lineTo(8.5, 15.5);
			g2.draw(fr);
		}
		case "trash" -> {
			g2.draw(new Line2D.Double(4.5, 7, 19.5, 7));
			g2.draw(new Line2D.Double(9.5, 4.5, 14.5, 4.5));
			Path2D bin = new Path2D.Double();
			bin.moveTo(6.5, 7);
			bin.lineTo(7.5, 19.5);
			bin.lineTo(16.5, 19.5);
			bin.lineTo(17.5, 7);
			g2.draw(bin);
			g2.draw(new Line2D.Double(10.3, 10.5, 10.3, 16));
			g2.draw(new Line2D.Double(13.7, 10.5, 13.7, 16));
		}
		case "eye" -> {
			Path2D ey = new Path2D.Double();
			ey.moveTo(2.5, 12);
			ey.curveTo(6, 5.5, 18, 5.5, 21.5, 12);
			ey.curveTo(18, 18.5, 6, 18.5, 2.5, 12);
			g2.draw(ey);
			g2.draw(new Ellipse2D.Double(9, 9, 6, 6));
		}
		case "check" -> {
			g2.draw(new Line2D.Double(5, 12.5, 10, 17.5));
			g2.draw(new Line2D.Double(10, 17.5, 19.5, 7));
		}
		case "download" -> {
			g2.draw(new Line2D.Double(12, 4, 12, 15));
			g2.draw(new Line2D.Double(7.5, 10.8, 12, 15.3));
			g2.draw(new Line2D.Double(16.5, 10.8, 12, 15.3));
			g2.draw(new Line2D.Double(5, 20, 19, 20));
		}
		case "upload" -> {
			g2.draw(new Line2D.Double(12, 15.5, 12, 4.5));
			g2.draw(new Line2D.Double(7.5, 9, 12, 4.5));
			g2.draw(new Line2D.Double(16.5, 9, 12, 4.5));
			g2.draw(new Line2D.Double(5, 20, 19, 20));
		}
		case "back" -> {
			g2.draw(new Line2D.Double(19, 12, 5, 12));
			g2.draw(new Line2D.Double(10.5, 6.5, 5, 12));
			g2.draw(new Line2D.Double(10.5, 17.5, 5, 12));
		}
		case "arrow" -> {
			g2.draw(new Line2D.Double(5, 12, 19, 12));
			g2.draw(new Line2D.Double(13.5, 6.5, 19, 12));
			g2.draw(new Line2D.Double(13.5, 17.5, 19, 12));
		}
		case "menu" -> {
			for (int i = 0; i < 3; i++) {
				g2.draw(new Line2D.Double(4.5, 6.5 + i * 5.5, 19.5, 6.5 + i * 5.5));
			}
		}
		case "refresh" -> {
			// Starting at 60 and sweeping 260 degrees ends at 320, leaving an 100-degree gap on
			// the right side of the circle.
			g2.draw(new Arc2D.Double(4.5, 4.5, 15, 15, 60, 260, Arc2D.OPEN));
			g2.draw(new Line2D.Double(17.5, 3.8, 17.2, 8.2));
			g2.draw(new Line2D.Double(17.2, 8.2, 12.8, 7.8));
		}
		case "warn" -> {
			Path2D tri = new Path2D.Double();
			tri.moveTo(12, 3.8);
			tri.lineTo(21, 19.5);
			tri.lineTo(3, 19.5);
			tri.closePath();
			g2.draw(tri);
			g2.draw(new Line2D.Double(12, 9.5, 12, 14));
			g2.fill(new Ellipse2D.Double(11, 15.9, 2, 2));
		}
		case "wifi" -> {
			// 45 to 135 degrees is the top quarter of each circle, with radii 9.5 and 6 around
			// (12, 12).
			g2.draw(new Arc2D.Double(2.5, 2.5, 19, 19, 45, 90, Arc2D.OPEN));
			g2.draw(new Arc2D.Double(6, 6, 12, 12, 45, 90, Arc2D.OPEN));
			g2.fill(new Ellipse2D.Double(10.7, 14.2, 2.6, 2.6));
			g2.draw(new Line2D.Double(12, 17.8, 12, 20.5));
		}
		case "phone" -> {
			g2.draw(new RoundRectangle2D.Double(7, 2.8, 10, 18.4, 3, 3));
			g2.draw(new Line2D.Double(10.5, 18, 13.5, 18));
		}
		case "globe" -> {
			g2.draw(new Ellipse2D.Double(3.5, 3.5, 17, 17));
			g2.draw(new Ellipse2D.Double(8, 3.5, 8, 17));
			g2.draw(new Line2D.Double(3.5, 12, 20.5, 12));
		}
		// Any name not matched above draws a plain circle instead of failing.
		default -> g2.draw(new Ellipse2D.Double(5, 5, 14, 14));
		}
		g2.dispose();
	}

	/** A square {@link Icon} whose colour is re-resolved per paint. */
	public static Icon icon(final String name, final int s, final Supplier<Color> col) {
		// Because `col.get()` runs on every paint, a colour that changes later appears on the next
		// repaint without rebuilding the icon. The stroke is fixed at 1.9 grid units.
		return new Icon() {
			@Override
			public void paintIcon(Component c, Graphics g, int x, int y) {
				// Swing passes the icon's top-left corner, which matches `draw`'s origin; the cast
				// assumes the component paints with a `Graphics2D`.
				draw((Graphics2D) g, name, x, y, s, col.get(), 1.9f);
			}

			@Override
			public int getIconWidth() {
				return s;
			}

			@Override
			public int getIconHeight() {
				return s;
			}
		};
	}
}
