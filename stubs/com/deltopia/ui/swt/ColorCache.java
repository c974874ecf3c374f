// Stand-in for the maker's utility library (com.deltopia): shared SWT colours.
package com.deltopia.ui.swt;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * One shared {@link Color} per RGB and display. Callers must not dispose them; they are disposed
 * with their display.
 */
public final class ColorCache {

	/** Colour of the centre sash. */
	public static final RGB RGB_CENTER = new RGB(0xC8, 0xC8, 0xC8);

	private static final Map<Display, Map<RGB, Color>> COLORS = new HashMap<Display, Map<RGB, Color>>();

	/**
	 * Returns the shared colour for the RGB on the current display (the default display when
	 * called off a UI thread).
	 */
	public static synchronized Color color(RGB rgb) {
		Display current = Display.getCurrent();
		final Display display = current != null ? current : Display.getDefault();
		Map<RGB, Color> colors = COLORS.get(display);
		if (colors == null) {
			final Map<RGB, Color> created = new HashMap<RGB, Color>();
			COLORS.put(display, created);
			display.disposeExec(() -> {
				synchronized (ColorCache.class) {
					COLORS.remove(display);
					for (Color color : created.values()) {
						color.dispose();
					}
				}
			});
			colors = created;
		}
		Color color = colors.get(rgb);
		if (color == null) {
			// The key is a copy, because RGB is mutable.
			final RGB key = new RGB(rgb.red, rgb.green, rgb.blue);
			color = new Color(display, key);
			colors.put(key, color);
		}
		return color;
	}

	private ColorCache() {
	}
}
