package com.garmedor.image.internal;

/**
 * Provides the tiles of one image for painting.
 */
public interface IImageProvider
{
	/** Registers a listener; only registered requestors get deferred tiles. */
	void addTileListener(ITileListener listener)
	throws NullPointerException;

	/** Unregisters a listener. */
	void removeTileListener(ITileListener listener)
	throws NullPointerException;

	/**
	 * Returns the tiles of the context's area that are ready now, never null. Missing tiles are
	 * queued and later handed to {@link ITileListener#processTilesComplete} of the requestor, if
	 * it is registered.
	 */
	ITileList requestTiles(ITileListener requestor, Context context);

	/** Descriptor of the full-resolution image. */
	ImageInfo info();

	/** Cancels the pending requests. */
	void dispose();

}//interface IImageProvider
