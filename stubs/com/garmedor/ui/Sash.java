// Stand-in for the host application's sash: a bar between the panes of a diff view.
package com.garmedor.ui;

import com.deltopia.ui.Direction;

import java.util.EnumSet;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A bar between two panes, painted by {@link #paint(PaintEvent)}. The
 * stand-in does not drag.
 */
public abstract class Sash extends Canvas {

	/**
	 * @param view the view the sash belongs to
	 * @param dirDraggable the directions it could be dragged in
	 * @param fVertical true for a vertical bar
	 * @param inverse the sash on the other side, may be null
	 */
	public Sash(Composite parent, int style, DiffView view, EnumSet<Direction> dirDraggable, boolean fVertical,
			Sash inverse) {
		super(parent, style);
		addPaintListener(this::paint);
	}

	protected abstract void paint(PaintEvent e);
}
