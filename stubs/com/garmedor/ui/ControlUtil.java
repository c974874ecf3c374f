// Stand-in for the host application's control utilities.
package com.garmedor.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Control utilities.
 */
public final class ControlUtil {
	private static final int SQUARE = 8;

	private ControlUtil() {
	}

	/**
	 * Makes a 16x16 tile of four 8-pixel squares, c1 at top-left and bottom-right, c2 elsewhere.
	 * The caller disposes it.
	 */
	public static Image createCheckeredBgImage(Display display, Color c1, Color c2) {
		Image image = new Image(display, 2 * SQUARE, 2 * SQUARE);
		GC gc = new GC(image);
		try {
			gc.setBackground(c1);
			gc.fillRectangle(0, 0, 2 * SQUARE, 2 * SQUARE);
			gc.setBackground(c2);
			gc.fillRectangle(SQUARE, 0, SQUARE, SQUARE);
			gc.fillRectangle(0, SQUARE, SQUARE, SQUARE);
		} finally {
			gc.dispose();
		}
		return image;
	}

	/**
	 * Returns every descendant of a control that is an instance of the type, depth first.
	 */
	public static Control[] getChildren(Control root, Class<? extends Control> type) {
		List<Control> found = new ArrayList<>();
		collect(root, type, found);
		return found.toArray(new Control[0]);
	}

	private static void collect(Control parent, Class<? extends Control> type, List<Control> found) {
		if (parent instanceof Composite) {
			for (Control child : ((Composite) parent).getChildren()) {
				if (type.isInstance(child)) {
					found.add(child);
				}
				collect(child, type, found);
			}
		}
	}
}
