// Stand-in for Java Advanced Imaging (javax.media.jai): a partial image layout (bounds, tile grid, sample and color model) that records which fields are set.
package javax.media.jai;

import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;

/**
 * Layout hint for an operation. Each getter takes a fallback image whose value is used when the
 * field is unset (0 or null when the fallback is null too).
 */
public class ImageLayout implements Cloneable {
    private static final int MIN_X = 1, MIN_Y = 2, WIDTH = 4, HEIGHT = 8, TILE_GRID_X = 16, TILE_GRID_Y = 32,
            TILE_WIDTH = 64, TILE_HEIGHT = 128, SAMPLE_MODEL = 256, COLOR_MODEL = 512;

    /**
     * Bit set recording which fields have been given a value. Unlike the real JAI ImageLayout,
     * this stub offers no way to read this mask or clear a field: its bit constants are private,
     * and it has no getValidMask or unsetValue.
     */
    private int mask;
    private int minX, minY, width, height, tileGridXOffset, tileGridYOffset, tileWidth, tileHeight;
    private SampleModel sampleModel;
    private ColorModel colorModel;

    public ImageLayout() {
    }

    /** A layout with the tile grid and, when not null, the sample and color model set. */
    public ImageLayout(int tileGridXOffset, int tileGridYOffset, int tileWidth, int tileHeight,
            SampleModel sampleModel, ColorModel colorModel) {
        setTileGridXOffset(tileGridXOffset);
        setTileGridYOffset(tileGridYOffset);
        setTileWidth(tileWidth);
        setTileHeight(tileHeight);
        if (sampleModel != null) {
            setSampleModel(sampleModel);
        }
        if (colorModel != null) {
            setColorModel(colorModel);
        }
    }

    private boolean isSet(int bit) {
        return (mask & bit) != 0;
    }

    public ImageLayout setMinX(int minX) { this.minX = minX; mask |= MIN_X; return this; }
    public ImageLayout setMinY(int minY) { this.minY = minY; mask |= MIN_Y; return this; }

    public ImageLayout setWidth(int width) {
        if (width <= 0) throw new IllegalArgumentException("width <= 0");
        this.width = width; mask |= WIDTH; return this;
    }

    public ImageLayout setHeight(int height) {
        if (height <= 0) throw new IllegalArgumentException("height <= 0");
        this.height = height; mask |= HEIGHT; return this;
    }

    public ImageLayout setTileGridXOffset(int offset) { this.tileGridXOffset = offset; mask |= TILE_GRID_X; return this; }
    public ImageLayout setTileGridYOffset(int offset) { this.tileGridYOffset = offset; mask |= TILE_GRID_Y; return this; }

    public ImageLayout setTileWidth(int tileWidth) {
        if (tileWidth <= 0) throw new IllegalArgumentException("tileWidth <= 0");
        this.tileWidth = tileWidth; mask |= TILE_WIDTH; return this;
    }

    public ImageLayout setTileHeight(int tileHeight) {
        if (tileHeight <= 0) throw new IllegalArgumentException("tileHeight <= 0");
        this.tileHeight = tileHeight; mask |= TILE_HEIGHT; return this;
    }

    public ImageLayout setSampleModel(SampleModel sampleModel) {
        this.sampleModel = sampleModel;
        mask = sampleModel == null ? mask & ~SAMPLE_MODEL : mask | SAMPLE_MODEL;
        return this;
    }

    public ImageLayout setColorModel(ColorModel colorModel) {
        this.colorModel = colorModel;
        mask = colorModel == null ? mask & ~COLOR_MODEL : mask | COLOR_MODEL;
        return this;
    }

    public int getMinX(RenderedImage fallback) {
        return isSet(MIN_X) ? minX : fallback == null ? 0 : fallback.getMinX();
    }

    public int getMinY(RenderedImage fallback) {
        return isSet(MIN_Y) ? minY : fallback == null ? 0 : fallback.getMinY();
    }

    public int getWidth(RenderedImage fallback) {
        return isSet(WIDTH) ? width : fallback == null ? 0 : fallback.getWidth();
    }

    public int getHeight(RenderedImage fallback) {
        return isSet(HEIGHT) ? height : fallback == null ? 0 : fallback.getHeight();
    }

    public int getTileGridXOffset(RenderedImage fallback) {
        return isSet(TILE_GRID_X) ? tileGridXOffset : fallback == null ? 0 : fallback.getTileGridXOffset();
    }

    public int getTileGridYOffset(RenderedImage fallback) {
        return isSet(TILE_GRID_Y) ? tileGridYOffset : fallback == null ? 0 : fallback.getTileGridYOffset();
    }

    public int getTileWidth(RenderedImage fallback) {
        return isSet(TILE_WIDTH) ? tileWidth : fallback == null ? 0 : fallback.getTileWidth();
    }

    public int getTileHeight(RenderedImage fallback) {
        return isSet(TILE_HEIGHT) ? tileHeight : fallback == null ? 0 : fallback.getTileHeight();
    }

    public SampleModel getSampleModel(RenderedImage fallback) {
        return isSet(SAMPLE_MODEL) ? sampleModel : fallback == null ? null : fallback.getSampleModel();
    }

    public ColorModel getColorModel(RenderedImage fallback) {
        return isSet(COLOR_MODEL) ? colorModel : fallback == null ? null : fallback.getColorModel();
    }

    /**
     * The real JAI ImageLayout also overrides equals and hashCode so that layouts with the same
     * set fields compare equal. This stub does not, so two layouts are equal only when they are
     * the same object.
     */
    @Override
    public ImageLayout clone() {
        try {
            return (ImageLayout) super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ImageLayout[");
        if (isSet(MIN_X | MIN_Y | WIDTH | HEIGHT)) sb.append(" bounds=").append(minX).append(',').append(minY)
                .append(' ').append(width).append('x').append(height);
        if (isSet(TILE_GRID_X | TILE_GRID_Y)) sb.append(" grid=").append(tileGridXOffset).append(',').append(tileGridYOffset);
        if (isSet(TILE_WIDTH | TILE_HEIGHT)) sb.append(" tile=").append(tileWidth).append('x').append(tileHeight);
        if (isSet(SAMPLE_MODEL)) sb.append(" sm=").append(sampleModel);
        if (isSet(COLOR_MODEL)) sb.append(" cm=").append(colorModel);
        return sb.append(" ]").toString();
    }
}
