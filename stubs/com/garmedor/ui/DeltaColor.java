// Stand-in for the host application's delta colours.
package com.garmedor.ui;

import com.garmedor.script.Delta;

import org.eclipse.swt.graphics.Color;

/**
 * Colours of the delta decorations. SWT colours hold no system resource, so none is disposed.
 */
public class DeltaColor {
	private static final Color CHANGED_BORDER = new Color(0x4A, 0x90, 0xE2);
	/** The border colour mixed with 80% white. */
	private static final Color CHANGED_BG = new Color(0xDB, 0xE9, 0xF9);

	/**
	 * Returns the colour of a part of the decoration of a delta kind.
	 */
	public Color colorFor(Delta.Kind kind, DeltaPart part) {
		// CHANGED is the only kind.
		return part == DeltaPart.BORDER ? CHANGED_BORDER : CHANGED_BG;
	}
}
