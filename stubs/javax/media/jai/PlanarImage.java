// Stand-in for Java Advanced Imaging (javax.media.jai): the tiled image base class with layout fields, properties, sinks and queued tile computation.
package javax.media.jai;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A {@link RenderedImage} whose layout lives in protected fields that subclasses may assign after
 * construction. Tiles come from {@link #getTile}; {@link #queueTiles} computes them on the shared
 * background workers and reports each one to the image's {@link TileComputationListener}s.
 */
public abstract class PlanarImage implements RenderedImage {
    protected int minX;
    protected int minY;
    protected int width;
    protected int height;
    protected int tileWidth;
    protected int tileHeight;
    protected int tileGridXOffset;
    protected int tileGridYOffset;
    protected SampleModel sampleModel;
    protected ColorModel colorModel;

    /** Properties by lower-case name. */
    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
    /** Images computed from this one; weak, so a sink can be collected. */
    private final List<WeakReference<Object>> sinks = new ArrayList<WeakReference<Object>>();
    private final List<TileComputationListener> tileListeners = new CopyOnWriteArrayList<TileComputationListener>();

    protected PlanarImage() {
    }

    /** Returns the image itself if it is a PlanarImage, else an adapter around it. */
    public static PlanarImage wrapRenderedImage(RenderedImage image) {
        if (image == null) {
            throw new IllegalArgumentException("image is null");
        }
        // Writable images get a plain RenderedImageAdapter here, unlike JAI, which wraps them in a
        // WritableRenderedImageAdapter.
        return image instanceof PlanarImage ? (PlanarImage) image : new RenderedImageAdapter(image);
    }

    /** Tile column holding pixel column x (floor division). */
    public static int XToTileX(int x, int tileGridXOffset, int tileWidth) {
        return Math.floorDiv(x - tileGridXOffset, tileWidth);
    }

    /** Tile row holding pixel row y (floor division). */
    public static int YToTileY(int y, int tileGridYOffset, int tileHeight) {
        return Math.floorDiv(y - tileGridYOffset, tileHeight);
    }

    /** Copies the layout of another image into the fields. */
    final void setLayoutFrom(RenderedImage im) {
        minX = im.getMinX();
        minY = im.getMinY();
        width = im.getWidth();
        height = im.getHeight();
        tileWidth = im.getTileWidth();
        tileHeight = im.getTileHeight();
        tileGridXOffset = im.getTileGridXOffset();
        tileGridYOffset = im.getTileGridYOffset();
        sampleModel = im.getSampleModel();
        colorModel = im.getColorModel();
    }

    // Layout ---------------------------------------------------------------------------------

    public int getMinX() { return minX; }
    public int getMinY() { return minY; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getTileWidth() { return tileWidth; }
    public int getTileHeight() { return tileHeight; }
    public int getTileGridXOffset() { return tileGridXOffset; }
    public int getTileGridYOffset() { return tileGridYOffset; }
    public SampleModel getSampleModel() { return sampleModel; }
    public ColorModel getColorModel() { return colorModel; }

    public Rectangle getBounds() {
        return new Rectangle(getMinX(), getMinY(), getWidth(), getHeight());
    }

    public int getMinTileX() {
        return XToTileX(getMinX(), getTileGridXOffset(), getTileWidth());
    }

    public int getMaxTileX() {
        return XToTileX(getMinX() + getWidth() - 1, getTileGridXOffset(), getTileWidth());
    }

    public int getNumXTiles() {
        return getMaxTileX() - getMinTileX() + 1;
    }

    public int getMinTileY() {
        return YToTileY(getMinY(), getTileGridYOffset(), getTileHeight());
    }

    public int getMaxTileY() {
        return YToTileY(getMinY() + getHeight() - 1, getTileGridYOffset(), getTileHeight());
    }

    public int getNumYTiles() {
        return getMaxTileY() - getMinTileY() + 1;
    }

    /** Whether the tile index lies inside the image's tile range. */
    final boolean isTileInRange(int tileX, int tileY) {
        return tileX >= getMinTileX() && tileX <= getMaxTileX() && tileY >= getMinTileY() && tileY <= getMaxTileY();
    }

    /** Pixel bounds of a tile, not clipped to the image. */
    final Rectangle tileRect(int tileX, int tileY) {
        return new Rectangle(tileX * getTileWidth() + getTileGridXOffset(), tileY * getTileHeight() + getTileGridYOffset(),
                getTileWidth(), getTileHeight());
    }

    /**
     * Whether the rectangle touches more than one tile; false when it misses the image.
     */
    public boolean overlapsMultipleTiles(Rectangle rect) {
        final Rectangle r = rect.intersection(getBounds());
        if (r.isEmpty()) {
            return false;
        }
        final int x0 = XToTileX(r.x, getTileGridXOffset(), getTileWidth());
        final int x1 = XToTileX(r.x + r.width - 1, getTileGridXOffset(), getTileWidth());
        final int y0 = YToTileY(r.y, getTileGridYOffset(), getTileHeight());
        final int y1 = YToTileY(r.y + r.height - 1, getTileGridYOffset(), getTileHeight());
        return x0 != x1 || y0 != y1;
    }

    // Data -----------------------------------------------------------------------------------

    public abstract Raster getTile(int tileX, int tileY);

    public Raster getData() {
        return getData(getBounds());
    }

    /**
     * Pixels of exactly the given region: a child of the tile when the region lies in one tile,
     * else a copy (parts outside the image stay zero).
     */
    public Raster getData(Rectangle region) {
        final Rectangle bounds = getBounds();
        if (region == null) {
            region = bounds;
        }
        final Rectangle r = region.intersection(bounds);
        if (r.isEmpty()) {
            throw new IllegalArgumentException("Region " + region + " is outside the image " + bounds);
        }
        if (r.equals(region) && !overlapsMultipleTiles(region)) {
            final Raster tile = getTile(XToTileX(r.x, getTileGridXOffset(), getTileWidth()),
                    YToTileY(r.y, getTileGridYOffset(), getTileHeight()));
            if (tile.getBounds().contains(region)) {
                return tile.createChild(region.x, region.y, region.width, region.height, region.x, region.y, null);
            }
        }
        final WritableRaster dest = Raster.createWritableRaster(
                getSampleModel().createCompatibleSampleModel(region.width, region.height), region.getLocation());
        copyTiles(dest, r);
        return dest;
    }

    /** Copies the image into the raster (a new one covering the image when null). */
    public WritableRaster copyData(WritableRaster raster) {
        if (raster == null) {
            final Rectangle b = getBounds();
            raster = Raster.createWritableRaster(getSampleModel().createCompatibleSampleModel(b.width, b.height),
                    b.getLocation());
        }
        final Rectangle r = raster.getBounds().intersection(getBounds());
        if (!r.isEmpty()) {
            copyTiles(raster, r);
        }
        return raster;
    }

    private void copyTiles(WritableRaster dest, Rectangle r) {
        final int x0 = XToTileX(r.x, getTileGridXOffset(), getTileWidth());
        final int x1 = XToTileX(r.x + r.width - 1, getTileGridXOffset(), getTileWidth());
        final int y0 = YToTileY(r.y, getTileGridYOffset(), getTileHeight());
        final int y1 = YToTileY(r.y + r.height - 1, getTileGridYOffset(), getTileHeight());
        for (int ty = y0; ty <= y1; ty++) {
            for (int tx = x0; tx <= x1; tx++) {
                final Raster tile = getTile(tx, ty);
                if (tile != null) {
                    final Rectangle part = tile.getBounds().intersection(r);
                    if (!part.isEmpty()) {
                        dest.setRect(tile.createChild(part.x, part.y, part.width, part.height, part.x, part.y, null));
                    }
                }
            }
        }
    }

    // Tile computation ------------------------------------------------------------------------

    /** Queues the tiles for computation on the background workers; returns at once. */
    public TileRequest queueTiles(Point[] tileIndices) {
        return JAI.getDefaultInstance().scheduler().schedule(this, tileIndices, getTileComputationListeners(), this);
    }

    /** The listeners, or null if there are none. */
    public TileComputationListener[] getTileComputationListeners() {
        final TileComputationListener[] result = tileListeners.toArray(new TileComputationListener[0]);
        return result.length == 0 ? null : result;
    }

    public void addTileComputationListener(TileComputationListener listener) {
        if (listener != null) {
            tileListeners.add(listener);
        }
    }

    // Properties ------------------------------------------------------------------------------

    /** The property value, or {@link Image#UndefinedProperty} when unset. Names ignore case. */
    public Object getProperty(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        synchronized (properties) {
            final Object value = properties.get(name.toLowerCase(Locale.ROOT));
            return value == null ? Image.UndefinedProperty : value;
        }
    }

    public void setProperty(String name, Object value) {
        if (name == null || value == null) {
            throw new IllegalArgumentException("null property name or value");
        }
        synchronized (properties) {
            properties.put(name.toLowerCase(Locale.ROOT), value);
        }
    }

    /** Local property value, or null. */
    final Object getLocalProperty(String name) {
        synchronized (properties) {
            return properties.get(name.toLowerCase(Locale.ROOT));
        }
    }

    public String[] getPropertyNames() {
        synchronized (properties) {
            return properties.isEmpty() ? null : properties.keySet().toArray(new String[0]);
        }
    }

    // Graph ----------------------------------------------------------------------------------

    /** The sources (raw, so callers may read it as a collection of objects), or null. */
    @SuppressWarnings("rawtypes")
    public Vector getSources() {
        // Always null in this stub, unlike JAI's PlanarImage, which returns the sources the image
        // holds.
        return null;
    }

    /** The live sinks, or null if there are none. */
    @SuppressWarnings("rawtypes")
    public Vector getSinks() {
        synchronized (sinks) {
            final Vector<Object> result = new Vector<Object>();
            for (WeakReference<Object> ref : sinks) {
                final Object sink = ref.get();
                if (sink != null) {
                    result.add(sink);
                }
            }
            return result.isEmpty() ? null : result;
        }
    }

    final void addSink(Object sink) {
        synchronized (sinks) {
            sinks.removeIf(ref -> ref.get() == null);
            sinks.add(new WeakReference<Object>(sink));
        }
    }

    /** A hint that the image's resources may be freed; never throws and may repeat. */
    public void dispose() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + minX + "," + minY + " " + width + "x" + height + ", tile "
                + tileWidth + "x" + tileHeight + "]";
    }
}
