// Stand-in for the JAI Image I/O operation provider (com.sun.media.jai.imageioimpl): registers the "ImageRead" operation, a tiled image read on demand through an ImageReader.
package com.sun.media.jai.imageioimpl;

import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.EventListener;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.event.IIOReadUpdateListener;
import javax.imageio.event.IIOReadWarningListener;
import javax.imageio.stream.ImageInputStream;
import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.OpImage;
import javax.media.jai.OperationDescriptor;
import javax.media.jai.OperationDescriptorImpl;
import javax.media.jai.OperationRegistry;
import javax.media.jai.OperationRegistrySpi;
import javax.media.jai.registry.RIFRegistry;

/**
 * Registers "ImageRead" (product "com.sun.media.jai"). Parameters: Input, ImageChoice (0),
 * ReadMetadata (true), ReadThumbnails (true, ignored), VerifyInput (true), Listeners (null),
 * Locale (null), ReadParam (null), Reader (null: the first reader for the input).
 */
public class ImageReadWriteSpi implements OperationRegistrySpi {
    private static final String NAME = "ImageRead";
    private static final String PRODUCT = "com.sun.media.jai";

    public ImageReadWriteSpi() {
    }

    /** Registers the operation unless the registry has it already. */
    @Override
    public void updateRegistry(OperationRegistry registry) {
        // Only ImageRead is registered here, whereas JAI Image I/O's provider also registers
        // ImageWrite.
        final OperationDescriptor od = new OperationDescriptorImpl(
                new String[][] {{"GlobalName", NAME}, {"LocalName", NAME}, {"Vendor", PRODUCT}},
                new String[] {"rendered"}, null, null,
                new String[] {"Input", "ImageChoice", "ReadMetadata", "ReadThumbnails", "VerifyInput", "Listeners",
                    "Locale", "ReadParam", "Reader"},
                new Class<?>[] {Object.class, Integer.class, Boolean.class, Boolean.class, Boolean.class,
                    EventListener[].class, Locale.class, ImageReadParam.class, ImageReader.class},
                new Object[] {OperationDescriptor.NO_PARAMETER_DEFAULT, 0, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE,
                    null, null, null, null},
                null) {
        };
        try {
            registry.registerDescriptor(od);
        }
        catch (IllegalArgumentException alreadyRegistered) {
            return;
        }
        RIFRegistry.register(registry, NAME, PRODUCT, ImageReadWriteSpi::create);
    }

    private static RenderedImage create(ParameterBlock pb, RenderingHints hints) {
        try {
            return new ImageReadOpImage(pb, hints);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The image of one ImageReader: the layout comes from the reader (subsampled as the read
     * parameter says) and the tiling hint; each tile is read on demand as a source region.
     */
    private static final class ImageReadOpImage extends OpImage {
        private final ImageReader reader;
        private final int imageIndex;
        private final ImageReadParam readParam;
        private final int sx, sy, ox, oy;
        private final int srcWidth, srcHeight;
        /** A stream this image opened itself (closed on dispose), or null. */
        private final ImageInputStream ownStream;

        ImageReadOpImage(ParameterBlock pb, RenderingHints hints) throws IOException {
            this(pb, hints, open(pb));
        }

        private ImageReadOpImage(ParameterBlock pb, RenderingHints hints, Object[] opened) throws IOException {
            super(null, layout(pb, hints, (ImageReader) opened[0]), hints, false);
            this.reader = (ImageReader) opened[0];
            this.ownStream = (ImageInputStream) opened[1];
            this.imageIndex = (Integer) pb.getObjectParameter(1);
            this.readParam = (ImageReadParam) pb.getObjectParameter(7);
            this.sx = readParam == null ? 1 : readParam.getSourceXSubsampling();
            this.sy = readParam == null ? 1 : readParam.getSourceYSubsampling();
            this.ox = readParam == null ? 0 : readParam.getSubsamplingXOffset();
            this.oy = readParam == null ? 0 : readParam.getSubsamplingYOffset();
            synchronized (reader) {
                this.srcWidth = reader.getWidth(imageIndex);
                this.srcHeight = reader.getHeight(imageIndex);
            }
        }

        /** Sets the input on the reader: {reader, stream opened here or null}. */
        private static Object[] open(ParameterBlock pb) throws IOException {
            final Object input = pb.getObjectParameter(0);
            final boolean readMetadata = (Boolean) pb.getObjectParameter(2);
            final boolean verify = (Boolean) pb.getObjectParameter(4);
            final EventListener[] listeners = (EventListener[]) pb.getObjectParameter(5);
            final Locale locale = (Locale) pb.getObjectParameter(6);
            ImageReader reader = (ImageReader) pb.getObjectParameter(8);
            ImageInputStream own = null;
            Object in = input;
            if (!(input instanceof ImageInputStream)) {
                own = ImageIO.createImageInputStream(input);
                if (own != null) {
                    in = own;
                }
            }
            if (reader == null) {
                final Iterator<ImageReader> it = ImageIO.getImageReaders(in);
                if (!it.hasNext()) {
                    throw new IllegalArgumentException("No reader for the input " + input);
                }
                reader = it.next();
            }
            if (verify && reader.getOriginatingProvider() != null
                    && !reader.getOriginatingProvider().canDecodeInput(in)) {
                throw new IllegalArgumentException(reader + " cannot decode the input " + input);
            }
            // ReadMetadata only decides whether the reader may skip metadata. This stub puts no
            // metadata or thumbnails on the image as properties, unlike JAI's ImageRead, which
            // exposes them as image properties.
            reader.setInput(in, false, !readMetadata);
            if (locale != null) {
                reader.setLocale(locale);
            }
            for (int i = 0; listeners != null && i < listeners.length; i++) {
                if (listeners[i] instanceof IIOReadProgressListener) {
                    reader.addIIOReadProgressListener((IIOReadProgressListener) listeners[i]);
                }
                if (listeners[i] instanceof IIOReadUpdateListener) {
                    reader.addIIOReadUpdateListener((IIOReadUpdateListener) listeners[i]);
                }
                if (listeners[i] instanceof IIOReadWarningListener) {
                    reader.addIIOReadWarningListener((IIOReadWarningListener) listeners[i]);
                }
            }
            return new Object[] {reader, own};
        }

        private static ImageLayout layout(ParameterBlock pb, RenderingHints hints, ImageReader reader)
                throws IOException {
            final int index = (Integer) pb.getObjectParameter(1);
            final ImageReadParam param = (ImageReadParam) pb.getObjectParameter(7);
            final int sx = param == null ? 1 : param.getSourceXSubsampling();
            final int sy = param == null ? 1 : param.getSourceYSubsampling();
            final int ox = param == null ? 0 : param.getSubsamplingXOffset();
            final int oy = param == null ? 0 : param.getSubsamplingYOffset();
            final int width;
            final int height;
            ImageTypeSpecifier spec = param == null ? null : param.getDestinationType();
            synchronized (reader) {
                width = (reader.getWidth(index) - ox + sx - 1) / sx;
                height = (reader.getHeight(index) - oy + sy - 1) / sy;
                if (spec == null) {
                    final Iterator<ImageTypeSpecifier> types = reader.getImageTypes(index);
                    spec = types != null && types.hasNext() ? types.next() : null;
                }
            }
            if (spec == null) {
                throw new IllegalArgumentException("The reader reports no image type");
            }
            final Object hint = hints == null ? null : hints.get(JAI.KEY_IMAGE_LAYOUT);
            final ImageLayout il = hint instanceof ImageLayout ? (ImageLayout) hint : new ImageLayout();
            final int tw = il.getTileWidth(null) > 0 ? il.getTileWidth(null) : width;
            final int th = il.getTileHeight(null) > 0 ? il.getTileHeight(null) : height;
            return new ImageLayout(il.getTileGridXOffset(null), il.getTileGridYOffset(null), tw, th,
                    spec.getSampleModel(tw, th), spec.getColorModel()).setMinX(0).setMinY(0).setWidth(width)
                            .setHeight(height);
        }

        /** Reads the tile's part of the image into a new tile raster. */
        @Override
        public Raster computeTile(int tileX, int tileY) {
            final WritableRaster tile = createTile(tileX, tileY);
            final Rectangle r = tile.getBounds().intersection(getBounds());
            final ImageReadParam p = new ImageReadParam();
            final int x0 = ox + r.x * sx;
            final int y0 = oy + r.y * sy;
            p.setSourceRegion(new Rectangle(x0, y0, Math.min(r.width * sx, srcWidth - x0),
                    Math.min(r.height * sy, srcHeight - y0)));
            p.setSourceSubsampling(sx, sy, 0, 0);
            // Of ReadParam, only the subsampling, destination type and band settings are used. Its
            // source region and destination offset are not applied, unlike JAI's ImageRead, which
            // reads with the parameter as given.
            if (readParam != null) {
                p.setDestinationType(readParam.getDestinationType());
                p.setSourceBands(readParam.getSourceBands());
                p.setDestinationBands(readParam.getDestinationBands());
            }
            final BufferedImage image;
            try {
                synchronized (reader) {
                    image = reader.read(imageIndex, p);
                }
            }
            catch (IOException e) {
                throw new UncheckedIOException("Cannot read tile " + tileX + "," + tileY, e);
            }
            tile.setRect(r.x, r.y, image.getRaster());
            return tile;
        }

        /** Drops the cached tiles and disposes of the reader. */
        @Override
        public void dispose() {
            super.dispose();
            synchronized (reader) {
                reader.dispose();
            }
            if (ownStream != null) {
                try {
                    ownStream.close();
                }
                catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }
}
