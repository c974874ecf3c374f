// Stand-in for Java Advanced Imaging (javax.media.jai): a PlanarImage view of any RenderedImage, without a tile cache.
package javax.media.jai;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;

/**
 * Wraps a {@link RenderedImage}; tiles, data and properties come straight from it.
 */
public class RenderedImageAdapter extends PlanarImage {
    private final RenderedImage theImage;

    public RenderedImageAdapter(RenderedImage image) {
        if (image == null) {
            throw new IllegalArgumentException("image is null");
        }
        this.theImage = image;
        setLayoutFrom(image);
    }

    public RenderedImage getWrappedImage() {
        return theImage;
    }

    @Override
    public Raster getTile(int tileX, int tileY) {
        return isTileInRange(tileX, tileY) ? theImage.getTile(tileX, tileY) : null;
    }

    @Override
    public Raster getData() {
        return theImage.getData();
    }

    @Override
    public Raster getData(Rectangle rect) {
        return theImage.getData(rect);
    }

    @Override
    public WritableRaster copyData(WritableRaster raster) {
        return theImage.copyData(raster);
    }

    /** The local value, else the wrapped image's, else {@link Image#UndefinedProperty}. */
    @Override
    public Object getProperty(String name) {
        final Object local = getLocalProperty(name);
        if (local != null) {
            return local;
        }
        final Object value = theImage.getProperty(name);
        return value == null ? Image.UndefinedProperty : value;
    }
}
