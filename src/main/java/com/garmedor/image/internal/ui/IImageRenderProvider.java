package com.garmedor.image.internal.ui;

import com.garmedor.image.internal.ITileList;
import com.garmedor.image.internal.ITileListener;
import com.garmedor.script.Role;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Source of the tiles and sizes a canvas paints, per role, at the scale of that canvas.
 */
public interface IImageRenderProvider {

	/**
	 * Registers a listener for tiles that complete later; only registered requestors hear of them.
	 */
	void addTileListener(Role role, ITileListener listener);

	/**
	 * Size of the role's image at the current scale; 0x0 when there is none.
	 */
	Dimension displaySize(Role role);

	/**
	 * Largest display size over all roles of the comparison, so that every pane scrolls alike.
	 */
	Dimension largestSize(Role role);

	/**
	 * Pass the same role as to addTileListener, so the listener leaves the image provider it was
	 * added to.
	 */
	void removeTileListener(Role role, ITileListener listener);

	/**
	 * Returns the tiles of the clip rectangle (canvas coordinates) that are ready; the missing ones
	 * go to the listener later. Never null.
	 */
	ITileList requestTiles(ITileListener listener, Role role, Rectangle clip, Point origin);
}
