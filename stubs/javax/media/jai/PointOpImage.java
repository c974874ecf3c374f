// Stand-in for Java Advanced Imaging (javax.media.jai): the base of operations whose pixels depend on the same pixel of each source.
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.RenderedImage;
import java.util.Map;
import java.util.Vector;

/**
 * An {@link OpImage} covering the intersection of its sources; unless the layout says otherwise
 * it takes the tile grid, sample model and (when compatible) color model of source 0.
 */
public abstract class PointOpImage extends OpImage {
    @SuppressWarnings("rawtypes")
    public PointOpImage(Vector sources, ImageLayout layout, Map configuration, boolean cobbleSources) {
        super(sources, pointLayout(sources, layout), configuration, cobbleSources);
    }

    @SuppressWarnings("rawtypes")
    private static ImageLayout pointLayout(Vector sources, ImageLayout layout) {
        if (sources == null || sources.isEmpty()) {
            throw new IllegalArgumentException("A point operation needs a source");
        }
        Rectangle bounds = null;
        for (Object s : sources) {
            final RenderedImage im = (RenderedImage) s;
            final Rectangle b = new Rectangle(im.getMinX(), im.getMinY(), im.getWidth(), im.getHeight());
            bounds = bounds == null ? b : bounds.intersection(b);
        }
        if (bounds.isEmpty()) {
            throw new IllegalArgumentException("The sources do not intersect");
        }
        final ImageLayout il = layout == null ? new ImageLayout() : layout.clone();
        return il.setMinX(bounds.x).setMinY(bounds.y).setWidth(bounds.width).setHeight(bounds.height);
    }
}
