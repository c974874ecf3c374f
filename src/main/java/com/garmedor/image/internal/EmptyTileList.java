package com.garmedor.image.internal;

/**
 * Tile list without tiles; it does not ask for the background, so the image area is kept until
 * deferred tiles repaint it.
 */
public final class EmptyTileList
implements ITileList
{
	private final Context context;

	public EmptyTileList(Context context)
	{ this.context = context; }

	@Override
	public Context context()
	{ return context; }

	@Override
	public boolean hasNextTile()
	{ return false; }

	/**
	 * hasNextTile is always false, so a caller that checks it first never gets here.
	 */
	@Override
	public Tile nextTile()
	throws IndexOutOfBoundsException
	{ throw new IndexOutOfBoundsException("No tiles"); }

	/**
	 * False leaves the canvas pixels in place instead of clearing them under missing tiles.
	 */
	@Override
	public boolean shouldPaintBackground()
	{ return false; }

	@Override
	public String toString()
	{ return "empty, context=" + context; }

}//class EmptyTileList
