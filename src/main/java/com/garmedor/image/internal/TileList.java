/*
 * Walks a fixed collection of tile indices over a planar image and hands out one Tile per call.
 * Each step reads the raster tile, clips it to the requested image rectangle, scales that part
 * into context coordinates and shifts it by the context origin; the clip is also made relative to
 * the tile's own origin. Callers check hasNextTile before nextTile, and the iterator and position
 * counter are the only changing state.
 */
package com.garmedor.image.internal;

import com.garmedor.image.internal.common.ImageUtil;
import com.deltopia.util.logging.ToString;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.util.Collection;
import java.util.Iterator;

import javax.media.jai.PlanarImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TileList implements ITileList {
	private static final Logger	LOG	= LoggerFactory.getLogger(TileList.class);

	private static final boolean CHECK_RECTS = false;

	/** The context for each {@link Tile}. */
	private final Context context;
	private final Scale scaleImage2Context;
	private final Rectangle rcReqImage;
	/** The image from which the {@link Tile}s are read. */
	private final PlanarImage image;
	private final Collection<Tiler.TileIndex> listTileIndex;
	private final Iterator<Tiler.TileIndex> it;
	private int pos;

	/**
	 * When the {@link Rectangle} is empty and the {@link Scale} is greater
	 * than NO, a zero width or height is set to 1.
	 */
	static final void fixRectangle(final Rectangle rectangle, final Scale scale) {
		// Example: a 0x5 rectangle with scale above NO becomes 1x5; a non-empty rectangle, or any
		// scale at or below NO, is left unchanged.
		if(rectangle.isEmpty() && scale.compareTo(Scale.NO) > 0) {
			if(rectangle.width == 0)
				rectangle.width = 1;

			if(rectangle.height == 0)
				rectangle.height = 1;
		}
	}

	TileList(final Context context, final Scale scaleImage2Context,
			final Rectangle rcReqImage, final PlanarImage image,
			final Collection<Tiler.TileIndex> listTileIndex)
			throws NullPointerException, IllegalArgumentException {
		// An empty collection is rejected, so a new list always yields at least one tile; a null
		// collection fails here with NullPointerException.
		if(listTileIndex.size() <= 0)
			throw new IllegalArgumentException("listTileIndex <= 0");

		this.context = context;
		this.scaleImage2Context = scaleImage2Context;
		this.rcReqImage = rcReqImage;
		this.image = image;
		this.listTileIndex = listTileIndex;
		this.it = listTileIndex.iterator();
		this.pos = 0;
	}

	@Override
	public Context context() {
		return context;
	}

	private ColorModel getColorModel() {
		return image.getColorModel();
	}

	@Override
		public boolean hasNextTile() {
		return it.hasNext();
	}

	@Override
		public Tile nextTile() throws IndexOutOfBoundsException {
		// pos counts tiles already returned, so the message shows consumed versus total.
		if(!it.hasNext())
			throw new IndexOutOfBoundsException("No more tiles: "+pos+'/'+listTileIndex.size());
		
		final Tiler.TileIndex index = it.next();
		
		final Raster tile = image.getTile(index.x, index.y);
		
		// Part of the tile inside the requested image area.
		final Rectangle bounds = tile.getBounds();
		// Example: bounds (256,0,256,256) and rcReqImage (300,0,100,100) give rcTile
		// (300,0,100,100).
		final Rectangle rcTile = bounds.intersection(rcReqImage);

		final Rectangle rcZoom = scaleImage2Context.multiply(rcTile);

		// Offset the origin of the context to make the absolute rectangle
		// calculated.
		final Point origin = context.getOrigin();
		rcZoom.translate(origin.x, origin.y);

		// This must follow the scaling, which needs image coordinates; the example above becomes
		// (44,0,100,100), relative to the tile.
		rcTile.translate(-bounds.x, -bounds.y);
		final Tile ret = new Tile(
			tile, getColorModel(),
			rcTile, rcZoom, context, index.getLocation());

		if(LOG.isInfoEnabled())
			LOG.info(new ToString()
					.append("Returns tile", ret).append(", on", index)
					.append(", context", context).appendID(" of image", image)
					.toString());
		// pos advances only after the tile was built successfully.
		pos++;
		return ret;
	}

	@Override
		public boolean shouldPaintBackground() {
		// A background is requested whenever the image's color model reports transparency.
		return ImageUtil.hasTransparency(getColorModel());
	}

	// ==========================================================================
	// Override methods of Object
	// --------------------------------------------------------------------------

	@Override
		public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("context=").append(context)
		.append(", scale=").append(scaleImage2Context)
		.append(", rectImage=").append(rcReqImage)
		.append(", image=").append(image)
		.append(", indexes=").append(listTileIndex)
		.append(", pos=").append(pos);

		return sb.toString();
	}

}
