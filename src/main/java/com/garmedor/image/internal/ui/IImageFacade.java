package com.garmedor.image.internal.ui;

import com.garmedor.image.internal.common.operation.ImageDeltaKind;

/**
 * What the canvases, the panners and the dashboard ask of the image view. Every pane shares one
 * scale and one origin, so a call made from one pane acts on all of them. All calls come on the UI
 * thread.
 */
public interface IImageFacade {

	/**
	 * Re-applies a preset zoom such as Fit after a canvas was resized.
	 */
	void canvasSizeChanged();

	/**
	 * Moves the image of every pane to an absolute origin, zero or negative when scrolled.
	 */
	void moveImage(int x, int y);

	/**
	 * Moves the panner of every pane by a delta.
	 */
	void movePanner(int dx, int dy);

	/**
	 * Sets whether the panner is docked in its pane.
	 */
	void setDockPanner(boolean dock);

	/**
	 * Sets the difference threshold, 0..255.
	 */
	void setThreshold(int threshold);

	/**
	 * Shows or hides the panners; persist also stores the choice and updates the panner button.
	 */
	void showPanner(boolean show, boolean persist);

	/**
	 * Shows the pixels of one kind in every pane.
	 */
	void showPixelsOfKind(ImageDeltaKind kind);

	/**
	 * Steps to the next larger (in) or smaller predefined zoom; nothing happens past the limits.
	 */
	void zoomIn(boolean in);

	/**
	 * Makes zoom the requested one; a preset such as Fit is worked out from the pane size and
	 * applied again by canvasSizeChanged.
	 */
	void zoomTo(Zoom zoom);
}
