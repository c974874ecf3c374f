// Stand-in for Java Advanced Imaging (javax.media.jai): the engine of every operation image, computing tiles on demand into the shared TileCache.
package javax.media.jai;

import com.sun.media.jai.util.ImageUtil;
import com.sun.media.jai.util.JDKWorkarounds;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * An image computed from its sources tile by tile. {@link #getTile} looks in the tile cache (the
 * configuration's {@link JAI#KEY_TILE_CACHE}, else the default one) and on a miss calls
 * {@link #computeTile}, which by default creates the tile, fetches the source data and calls
 * {@link #computeRect}. Layout: bounds and tile grid from the layout, else from source 0; the
 * sample model from the layout, else source 0, resized to the tile size; the color model from
 * the layout or source 0 when compatible, else a default one.
 */
public abstract class OpImage extends PlanarImage {
    private final Vector<PlanarImage> sources = new Vector<PlanarImage>();
    private final TileCache cache;
    private final ConcurrentHashMap<Point, FutureTask<Raster>> inFlight = new ConcurrentHashMap<Point, FutureTask<Raster>>();
    private volatile RasterFormatTag[] formatTags;

    @SuppressWarnings("rawtypes")
    protected OpImage(Vector sources, ImageLayout layout, Map configuration, boolean cobbleSources) {
        if (sources != null) {
            for (Object s : sources) {
                if (!(s instanceof RenderedImage)) {
                    throw new IllegalArgumentException("Source is not a RenderedImage: " + s);
                }
                final PlanarImage source = PlanarImage.wrapRenderedImage((RenderedImage) s);
                this.sources.add(source);
                source.addSink(this);
            }
        }
        final Object c = configuration == null ? null : configuration.get(JAI.KEY_TILE_CACHE);
        this.cache = c instanceof TileCache ? (TileCache) c : JAI.getDefaultInstance().getTileCache();

        final ImageLayout il = layout == null ? new ImageLayout() : layout;
        final PlanarImage src0 = this.sources.isEmpty() ? null : this.sources.get(0);
        minX = il.getMinX(src0);
        minY = il.getMinY(src0);
        width = il.getWidth(src0);
        height = il.getHeight(src0);
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Empty image bounds: " + width + "x" + height);
        }
        tileGridXOffset = il.getTileGridXOffset(src0);
        tileGridYOffset = il.getTileGridYOffset(src0);
        tileWidth = il.getTileWidth(src0);
        tileHeight = il.getTileHeight(src0);
        if (tileWidth <= 0) {
            tileWidth = width;
        }
        if (tileHeight <= 0) {
            tileHeight = height;
        }
        SampleModel sm = il.getSampleModel(src0);
        if (sm == null) {
            throw new IllegalArgumentException("No sample model");
        }
        if (sm.getWidth() != tileWidth || sm.getHeight() != tileHeight) {
            sm = sm.createCompatibleSampleModel(tileWidth, tileHeight);
        }
        sampleModel = sm;
        ColorModel cm = il.getColorModel(null);
        if (cm == null || !JDKWorkarounds.areCompatibleDataModels(sm, cm)) {
            cm = src0 == null ? null : src0.getColorModel();
            if (cm == null || !JDKWorkarounds.areCompatibleDataModels(sm, cm)) {
                cm = ImageUtil.getCompatibleColorModel(sm, configuration);
            }
        }
        colorModel = cm;
    }

    public PlanarImage getSourceImage(int index) {
        return sources.get(index);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Vector getSources() {
        return sources;
    }

    /**
     * Format tags of the sources, then of the destination (the last one), computed at the first
     * call so that layout fields assigned by a subclass constructor are seen.
     */
    protected RasterFormatTag[] getFormatTags() {
        RasterFormatTag[] tags = formatTags;
        if (tags == null) {
            tags = new RasterFormatTag[sources.size() + 1];
            for (int i = 0; i < sources.size(); i++) {
                tags[i] = RasterFormatTag.of(sources.get(i).getSampleModel());
            }
            tags[sources.size()] = RasterFormatTag.of(sampleModel);
            formatTags = tags;
        }
        return tags;
    }

    /**
     * Computes the destination rectangle from the source rasters (one per source, covering the
     * rectangle). Subclasses override it.
     */
    protected void computeRect(Raster[] sources, WritableRaster dest, Rectangle destRect) {
        throw new UnsupportedOperationException(getClass().getName() + " does not implement computeRect");
    }

    /** The part of a source that destination pixels in destRect depend on; null if none. */
    Rectangle mapDestRect(Rectangle destRect, int sourceIndex) {
        // JAI declares mapDestRect abstract; this stub maps the rectangle to itself, clipped to
        // the source bounds.
        final Rectangle r = destRect.intersection(getSourceImage(sourceIndex).getBounds());
        return r.isEmpty() ? null : r;
    }

    /** Creates the tile, fetches the source data and calls {@link #computeRect}. */
    public Raster computeTile(int tileX, int tileY) {
        final WritableRaster dest = createTile(tileX, tileY);
        final Rectangle destRect = dest.getBounds().intersection(getBounds());
        if (destRect.isEmpty()) {
            return dest;
        }
        final Raster[] rasters = new Raster[sources.size()];
        for (int i = 0; i < rasters.length; i++) {
            final Rectangle r = mapDestRect(destRect, i);
            rasters[i] = r == null ? null : getSourceImage(i).getData(r);
        }
        computeRect(rasters, dest, destRect);
        return dest;
    }

    /**
     * A new writable tile at the tile's origin with its own data buffer (offset 0, exactly
     * tileWidth x tileHeight pixels).
     */
    protected WritableRaster createTile(int tileX, int tileY) {
        // A compatible model of the tile size is packed tightly, so the buffer holds just the tile.
        final SampleModel sm = sampleModel.createCompatibleSampleModel(tileWidth, tileHeight);
        final Rectangle r = tileRect(tileX, tileY);
        final DataBuffer db = sm.createDataBuffer();
        return Raster.createWritableRaster(sm, db, new Point(r.x, r.y));
    }

    /** A no-op: tiles are not pooled. */
    protected void recycleTile(Raster tile) {
    }

    /**
     * The tile, from the cache or computed (and cached); null when the index is out of range.
     * Concurrent calls for the same tile share one computation.
     */
    @Override
    public Raster getTile(int tileX, int tileY) {
        if (!isTileInRange(tileX, tileY)) {
            return null;
        }
        final Raster cached = cache.getTile(this, tileX, tileY);
        if (cached != null) {
            return cached;
        }
        final Point key = new Point(tileX, tileY);
        FutureTask<Raster> task = new FutureTask<Raster>(() -> {
            final Raster tile = computeTile(tileX, tileY);
            if (tile != null) {
                cache.add(this, tileX, tileY, tile);
            }
            return tile;
        });
        final FutureTask<Raster> running = inFlight.putIfAbsent(key, task);
        if (running == null) {
            try {
                task.run();
            }
            finally {
                inFlight.remove(key, task);
            }
        }
        else {
            task = running;
        }
        try {
            return task.get();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while computing tile " + tileX + "," + tileY, e);
        }
        catch (ExecutionException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException(cause);
        }
    }

    /** Drops the cached tiles. */
    @Override
    public void dispose() {
        cache.removeTiles(this);
    }
}
