package com.garmedor.image.internal;

/**
 * Single-pass iterator over the tiles of one request.
 */
public interface ITileList
{
	/** The context of the request. */
	Context context();

	/** True while a tile remains. */
	boolean hasNextTile();

	/**
	 * Returns the next tile.
	 * @throws IndexOutOfBoundsException if no tile remains
	 */
	Tile nextTile()
	throws IndexOutOfBoundsException;

	/** True if the image may be transparent, so the background is painted under it. */
	boolean shouldPaintBackground();

}//interface ITileList
