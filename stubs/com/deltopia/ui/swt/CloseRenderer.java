// Stand-in for the maker's utility library (com.deltopia): paints a small close button and tracks its state.
package com.deltopia.ui.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * A close button (a cross) inside given bounds. The owner tracks the mouse and sets the state;
 * {@link #drawClose} paints according to it.
 */
public class CloseRenderer {

	/**
	 * NONE: not shown (pointer outside the owner); NORMAL: shown; HOT: pointer over the button;
	 * HIT: button pressed.
	 */
	public enum State {
		NONE, NORMAL, HOT, HIT
	}

	/** Distance of the cross from the bounds. */
	private static final int INSET = 4;

	private final Rectangle bounds;
	private State state = State.NONE;

	public CloseRenderer(Rectangle bounds) {
		this.bounds = new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		if (state == null) {
			throw new NullPointerException("state");
		}
		this.state = state;
	}

	public boolean isInside(Point p) {
		return bounds.contains(p);
	}

	/**
	 * The button's bounds (a copy).
	 */
	public Rectangle bounds() {
		return new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	/**
	 * Paints the button for the current state: nothing for NONE, a thin grey cross for NORMAL, a
	 * white cross on a dark disc for HOT, and on a darker disc moved by 1 px for HIT. Every GC
	 * attribute changed here is restored.
	 */
	public void drawClose(GC gc, Display display) {
		if (state == State.NONE) {
			return;
		}
		final Color savedFg = gc.getForeground();
		final Color savedBg = gc.getBackground();
		final int savedLineWidth = gc.getLineWidth();
		final boolean savedAdvanced = gc.getAdvanced();
		final int savedAntialias = gc.getAntialias();
		try {
			try {
				gc.setAntialias(SWT.ON);
			} catch (SWTException e) {
				// No advanced graphics; the cross is drawn without antialiasing.
			}
			final int shift = state == State.HIT ? 1 : 0;
			final int x = bounds.x + shift;
			final int y = bounds.y + shift;
			if (state == State.NORMAL) {
				gc.setLineWidth(1);
				gc.setForeground(display.getSystemColor(SWT.COLOR_DARK_GRAY));
			} else {
				gc.setBackground(display.getSystemColor(state == State.HIT ? SWT.COLOR_BLACK : SWT.COLOR_DARK_GRAY));
				gc.fillOval(x, y, bounds.width, bounds.height);
				gc.setLineWidth(2);
				gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
			}
			final int left = x + INSET;
			final int top = y + INSET;
			final int right = x + bounds.width - 1 - INSET;
			final int bottom = y + bounds.height - 1 - INSET;
			gc.drawLine(left, top, right, bottom);
			gc.drawLine(left, bottom, right, top);
		} finally {
			gc.setForeground(savedFg);
			gc.setBackground(savedBg);
			gc.setLineWidth(savedLineWidth);
			if (savedAdvanced) {
				gc.setAntialias(savedAntialias);
			} else {
				// Leaves advanced mode again, which also resets the antialias setting.
				gc.setAdvanced(false);
			}
		}
	}
}
