// Stand-in for Java Advanced Imaging (javax.media.jai): a deferred operation node, rendered once on first use.
package javax.media.jai;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.awt.image.renderable.RenderedImageFactory;
import java.util.Vector;

/**
 * A node of an operation chain. The rendering is created at the first layout, tile, data or
 * property call by the first registered factory that returns an image; sources that are nodes
 * are replaced by their renderings for the factory. Layout, tiles and data come from the
 * rendering.
 */
public class RenderedOp extends PlanarImage {
    private final OperationRegistry registry;
    private final String opName;
    private final ParameterBlock pb;
    private final RenderingHints hints;
    private PlanarImage rendering;

    RenderedOp(OperationRegistry registry, String opName, ParameterBlock pb, RenderingHints hints) {
        this.registry = registry;
        this.opName = opName;
        this.pb = pb;
        this.hints = hints;
        for (Object source : pb.getSources()) {
            if (source instanceof PlanarImage) {
                ((PlanarImage) source).addSink(this);
            }
        }
    }

    /** The parameter block, with every parameter. */
    public ParameterBlock getParameterBlock() {
        // The block itself is returned, unlike JAI, which returns a copy, so edits to it reach a
        // later rendering.
        return pb;
    }

    /** The merged hints: the defaults (with the tile cache), then the caller's. */
    public RenderingHints getRenderingHints() {
        // The hints themselves, not a copy as in JAI.
        return hints;
    }

    /** The rendering, created once. */
    public synchronized PlanarImage getRendering() {
        if (rendering == null) {
            final ParameterBlock args = (ParameterBlock) pb.clone();
            final Vector<Object> sources = new Vector<Object>();
            for (Object source : pb.getSources()) {
                sources.add(source instanceof RenderedOp ? ((RenderedOp) source).getRendering() : source);
            }
            args.setSources(sources);
            RenderedImage image = null;
            for (RenderedImageFactory rif : registry.factories(opName)) {
                image = rif.create(args, hints);
                if (image != null) {
                    break;
                }
            }
            if (image == null) {
                throw new IllegalArgumentException("Operation \"" + opName + "\" cannot be rendered");
            }
            rendering = PlanarImage.wrapRenderedImage(image);
        }
        return rendering;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Vector getSources() {
        return pb.getSources();
    }

    @Override public int getMinX() { return getRendering().getMinX(); }
    @Override public int getMinY() { return getRendering().getMinY(); }
    @Override public int getWidth() { return getRendering().getWidth(); }
    @Override public int getHeight() { return getRendering().getHeight(); }
    @Override public int getTileWidth() { return getRendering().getTileWidth(); }
    @Override public int getTileHeight() { return getRendering().getTileHeight(); }
    @Override public int getTileGridXOffset() { return getRendering().getTileGridXOffset(); }
    @Override public int getTileGridYOffset() { return getRendering().getTileGridYOffset(); }
    @Override public SampleModel getSampleModel() { return getRendering().getSampleModel(); }
    @Override public ColorModel getColorModel() { return getRendering().getColorModel(); }

    @Override
    public Raster getTile(int tileX, int tileY) {
        return getRendering().getTile(tileX, tileY);
    }

    @Override
    public Raster getData() {
        return getRendering().getData();
    }

    @Override
    public Raster getData(Rectangle rect) {
        return getRendering().getData(rect);
    }

    @Override
    public WritableRaster copyData(WritableRaster raster) {
        return getRendering().copyData(raster);
    }

    @Override
    public boolean overlapsMultipleTiles(Rectangle rect) {
        return getRendering().overlapsMultipleTiles(rect);
    }

    /** Queues tiles of the rendering; this node's listeners get the events. */
    @Override
    public TileRequest queueTiles(Point[] tileIndices) {
        return JAI.getDefaultInstance().scheduler().schedule(getRendering(), tileIndices,
                getTileComputationListeners(), this);
    }

    /** The local value, else the rendering's, else {@link Image#UndefinedProperty}. */
    @Override
    public Object getProperty(String name) {
        final Object local = getLocalProperty(name);
        return local != null ? local : getRendering().getProperty(name);
    }

    @Override
    public synchronized void dispose() {
        if (rendering != null) {
            rendering.dispose();
        }
    }

    @Override
    public String toString() {
        final PlanarImage r;
        synchronized (this) {
            r = rendering;
        }
        return "RenderedOp[" + opName + (r == null ? ", not rendered" : ", " + r) + "]";
    }
}
