/*
 * A draggable sash for the image diff view with double buffering. Its background and a one-pixel
 * border use the center color, and the border is drawn around the area given by each paint event.
 */
package com.garmedor.image.internal.ui;

import com.garmedor.ui.DiffView;
import com.garmedor.ui.Sash;
import com.deltopia.ui.Direction;
import com.deltopia.ui.swt.ColorCache;

import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;

public class ImageSash extends Sash {

	public static final int WIDTH = 5;

	public ImageSash(Composite parent, DiffView diffView,
			EnumSet<Direction> dirDraggable, boolean fVertical, Sash inverse) {
		super(parent, SWT.DOUBLE_BUFFERED, diffView, dirDraggable, fVertical, inverse);
		setBackground(ColorCache.color(ColorCache.RGB_CENTER));
	}

	protected void paint(PaintEvent e) {
		GC gc = e.gc;
		Color fg = gc.getForeground();
		gc.setForeground(ColorCache.color(ColorCache.RGB_CENTER));
		gc.drawRectangle(e.x, e.y, e.width - 1, e.height - 1);
		gc.setForeground(fg);
	}
}
