package com.garmedor.image.internal;

import com.deltopia.util.logging.ToString;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.media.jai.PlanarImage;

final class Tiler {
	/** Empty tile array return value for zero tiles. */
	private static final Point[] EMPTY_TILE_ARRAY = new Point[0];

	/**
	 * Computes the list of tile indixes for the indices defined by
	 * {@link Insets}.
	 */
	public static final Point[] computePointsForIndices(final Insets insets) {
		// The insets are inclusive tile indices, so left 2 and right 4 give 3 columns. A count of
		// 0 means right is one below left; anything smaller is rejected.
		final int countX = insets.right - insets.left + 1;
		final int countY = insets.bottom - insets.top + 1;

		if(countX < 0 || countY < 0)
			throw new IllegalArgumentException("Invalid limits "+insets);

		if(countX == 0 || countY == 0)
			return EMPTY_TILE_ARRAY;

		int pos = 0;
		// Filled row by row, with x varying fastest.
		final Point[] indexes = new Point[countX * countY];

		for(int y = insets.top; y <= insets.bottom; y++) {
			for(int x = insets.left; x <= insets.right; x++) {
				indexes[pos++] = new Point(x,y);
			}
		}

		return indexes;
	}

	static final Point[] listToArray(final Collection<TileIndex> listTileIndex)
			throws NullPointerException {
		if(listTileIndex.size() <= 0)
			return EMPTY_TILE_ARRAY;
		int i = 0;
		final Point[] pts = new Point[listTileIndex.size()];
		for(final TileIndex idx : listTileIndex) {
			pts[i++] = idx.getLocation();			
		}
		return pts;
	}

	public final int tileGridXOffset, tileGridYOffset;
	public final int tileWidth, tileHeight;
	public final int minTileX, maxTileX, minTileY, maxTileY;

	Tiler(final int tileGridXOffset, final int tileGridYOffset,
			final int tileWidth, final int tileHeight,
			final int minTileX, final int maxTileX,
			final int minTileY, final int maxTileY) {
		if(tileWidth <= 0)
			throw new IllegalArgumentException("tileWidth <= 0");
		if(tileHeight <= 0)
			throw new IllegalArgumentException("tileHeight <= 0");
		if(minTileX > maxTileX)
			throw new IllegalArgumentException("X range "+minTileX+'-'+maxTileX);
		if(minTileY > maxTileY)
			throw new IllegalArgumentException("Y range "+minTileY+'-'+maxTileY);

		this.tileGridXOffset = tileGridXOffset;
		this.tileGridYOffset = tileGridYOffset;
		this.tileHeight = tileHeight;
		this.tileWidth = tileWidth;
		this.maxTileX = maxTileX;
		this.minTileX = minTileX;
		this.maxTileY = maxTileY;
		this.minTileY = minTileY;
	}

	public Tiler(final PlanarImage image) {
		this
		(
			image.getTileGridXOffset(), image.getTileGridYOffset(),
			image.getTileWidth(), image.getTileHeight(),
			image.getMinTileX(), image.getMaxTileX(),
			image.getMinTileY(), image.getMaxTileY()
		);
	}

	/**
	 * Computes the tile surrounding a specific tile range.
	 *
	 * @param tiles the tile range around which the surrounding tiles are searched.
	 * @param extend the number of tile border around the inner tile area.
	 * @return the tile indices. Are empty when no tiles are available.
	 */
	public Point[] computeTilesExtend(final Insets tiles, final Insets extend) {
		final Insets extendTiles = extendTileRange(tiles, extend);
		// If clamping to the image tile range left no room on any side, there is no border and
		// nothing is returned.
		if(extendTiles.right - extendTiles.left <= tiles.right - tiles.left &&
				extendTiles.bottom - extendTiles.top <= tiles.bottom - tiles.top)
			return EMPTY_TILE_ARRAY;

		/** Tile indices. */
		final List<Point> idxs = new LinkedList<Point>();
		
		// Start with the top border tiles.
		for(int y = extendTiles.top; y < tiles.top; y++) {
			for(int x = extendTiles.left; x <= extendTiles.right; x++) {
				idxs.add(new Point(x,y));
			}
		}

		// Add all left and right border tiles.
		if(extendTiles.right - extendTiles.left > tiles.right - tiles.left) {
			for(int y = tiles.top; y <= tiles.bottom; y++) {
				for(int x = extendTiles.left; x < tiles.left; x++) {
					idxs.add(new Point(x,y));
				}
				for(int x = tiles.right +1; x <= extendTiles.right; x++) {
					idxs.add(new Point(x,y));
				}
			}
		}

		// Add the bottom border tiles.
		for(int y = tiles.bottom +1; y <= extendTiles.bottom; y++) {
			for(int x = extendTiles.left; x <= extendTiles.right; x++) {
				idxs.add(new Point(x,y));
			}
		}

		// The early return guarantees at least one border tile at this point.
		assert idxs.size() > 0;
		return idxs.toArray(new Point[idxs.size()]);
	}

	/**
	 * Each side is clamped to the tile range of the image, so an extend can never name tiles
	 * outside it.
	 */
	private Insets extendTileRange(final Insets tiles, final Insets extend) {
		assert tiles != null;
		return new Insets(
			Math.max(minTileY, tiles.top - extend.top), // top
			Math.max(minTileX, tiles.left - extend.left), // left
			Math.min(maxTileY, tiles.bottom + extend.bottom), // bottom
			Math.min(maxTileX, tiles.right + extend.right)); // right
	}

	public int tileCountX() { return maxTileX - minTileX +1; }

	public int tileCountY() { return maxTileY - minTileY +1; }
	
	/**
	 * Maps a pixel rectangle to inclusive tile indices clamped to the image range. Example: tile
	 * width 256, offset 0, x 300 and width 300 give columns 1 to 2. A rectangle wholly outside
	 * the range gives right one below left, which is no tiles.
	 */
	public Insets tilesToPaint(final Rectangle rcPaint) {
		if(rcPaint.isEmpty())
			throw new IllegalArgumentException("Empty rcPaint "+rcPaint);

		int l = tileXFromPixelX(rcPaint.x);
		if(l < minTileX)
			l = minTileX;
		else if(l > maxTileX)
			l = maxTileX +1;
		int t = tileYFromPixelY(rcPaint.y);
		if(t < minTileY)
			t = minTileY;
		else if(t > maxTileY)
			t = maxTileY +1;
		
		// The last pixel is x plus width minus one; using x plus width could reach one tile too
		// far.
		int r = tileXFromPixelX(rcPaint.x +rcPaint.width -1);
		if(r > maxTileX)
			r = maxTileX;
		else if(r < minTileX)
			r = minTileX -1;
		int b = tileYFromPixelY(rcPaint.y +rcPaint.height -1);
		if(b > maxTileY)
			b = maxTileY;
		else if(b < minTileY)
			b = minTileY -1;

		return new Insets(t, l, b, r);
	}
	
	/**
	 * Determines which tiles need to be recomputed for repainting.
	 *
	 * @param rcPaint the rectangle over which repainting is to occur
	 *        in the managed image's coordinate system.
	 * @param extend if <code>null</code> not any additional tiles are required for painting.
	 *        Otherwise the number of border tiles to add around the paint tiles.
	 * @return the real paint tiles. If the <code>extend</code> is not <code>null</code>,
	 *         both the paint and the additional repainting tiles are used as the
	 *         return value.
	 */
	public final Collection<TileIndex> tileToPaint(
			final Rectangle rcPaint, final Insets extend) {
		// Paint tiles come first, marked false, followed by the border tiles marked true, so
		// callers see the visible tiles first.
		final Insets insetsPaintTiles = tilesToPaint(rcPaint);
		final Point[] paintTiles = computePointsForIndices(insetsPaintTiles);
		if(paintTiles.length <= 0)
			return Collections.emptyList();

		final Collection<TileIndex> indices = new LinkedList<TileIndex>();
		for(final Point pt : paintTiles)
			indices.add(new TileIndex(pt, false));

		if(extend != null) {
			final Point[] borderTiles = computeTilesExtend(insetsPaintTiles, extend);
			for(final Point pt : borderTiles) {
				indices.add(new TileIndex(pt, true));
			}
		}

		return indices;
	}
	
	public int tileXFromPixelX(final int x) { return PlanarImage.XToTileX(x, tileGridXOffset, tileWidth); }

	public int tileYFromPixelY(final int y) { return PlanarImage.YToTileY(y, tileGridYOffset, tileHeight); }

	@Override
		public String toString() {
		final StringBuilder str = new StringBuilder();
		str
		.append("size=").append(tileWidth).append('x').append(tileHeight)
		.append(", grid=").append(tileGridXOffset).append("x").append(tileGridYOffset)
		.append(", min=").append(minTileX).append('x').append(minTileY)
		.append(", max=").append(maxTileX).append('x').append(maxTileY);

		return	str.toString();
	}

	static final class TileIndex implements ToString.IToStringSimple {
		public final int x, y;
		public final boolean isExtend;

		TileIndex(final int x, final int y, final boolean isExtend) {
			this.x = x;
			this.y = y;
			this.isExtend = isExtend;
		}

		TileIndex(final Point pt, final boolean isExtend) {
			this(pt.x, pt.y, isExtend);
		}

		@Override
		public boolean equals(final Object obj) {
			if(this == obj)
				return true;
			// Exact class comparison, so a subclass instance never equals a TileIndex.
			if((obj == null) || (getClass() != obj.getClass()))
				return false;

			final TileIndex other = (TileIndex)obj;
			return equalsTo(other.x, other.y);
		}

		public boolean equalsTo(final int x, final int y) {
			if(this.x != x || this.y != y)
				return false;

			return true;
		}

		public boolean equalsTo(final Point pt) { return equalsTo(pt.x, pt.y); }

		/**
		 * Returns a new Point on each call, so callers may change it freely.
		 */
		public Point getLocation() {
			return new Point(x, y);
		}

		@Override
		public int hashCode() {
			// Only x and y are used, matching equals, which ignores isExtend.
			return 31 * x + y;
		}

		// ==========================================================================
		// Override methods of Object
		// --------------------------------------------------------------------------

		@Override
		public String toString() {
			final StringBuilder str = new StringBuilder();
			str
			.append(x).append('x').append(y)
			.append(isExtend ? "[Ext]" : "");

			return	str.toString();
		}
	}

}
