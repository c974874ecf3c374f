// Stand-in for Java Advanced Imaging (javax.media.jai): byte-array access to the samples of a rectangle of a raster.
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;

/**
 * Gives the byte arrays, offsets and strides of a rectangle of a raster. Byte rasters with a
 * component sample model are accessed in place, so writes land in the raster itself; other
 * rasters are copied (clamped to 0..255) into a pixel-interleaved array, read-only.
 */
public class RasterAccessor {
    private final byte[][] data;
    private final int[] bandOffsets;
    private final int scanlineStride;
    private final int pixelStride;

    public RasterAccessor(Raster raster, Rectangle rect, RasterFormatTag tag, ColorModel colorModel) {
        if (!raster.getBounds().contains(rect)) {
            throw new IllegalArgumentException("Rectangle " + rect + " is outside the raster " + raster.getBounds());
        }
        final int bands = raster.getNumBands();
        data = new byte[bands][];
        bandOffsets = new int[bands];
        // The tag and color model are ignored in this stub, unlike JAI, which follows the tag and
        // can copy samples in their own data type.
        if (raster.getSampleModel() instanceof ComponentSampleModel
                && raster.getDataBuffer() instanceof DataBufferByte) {
            final ComponentSampleModel sm = (ComponentSampleModel) raster.getSampleModel();
            final DataBufferByte db = (DataBufferByte) raster.getDataBuffer();
            scanlineStride = sm.getScanlineStride();
            pixelStride = sm.getPixelStride();
            final int[] banks = sm.getBankIndices();
            final int[] offsets = sm.getBandOffsets();
            final int x = rect.x - raster.getSampleModelTranslateX();
            final int y = rect.y - raster.getSampleModelTranslateY();
            for (int b = 0; b < bands; b++) {
                data[b] = db.getData(banks[b]);
                bandOffsets[b] = db.getOffsets()[banks[b]] + offsets[b] + y * scanlineStride + x * pixelStride;
            }
        }
        else {
            pixelStride = bands;
            scanlineStride = rect.width * bands;
            final byte[] copy = new byte[scanlineStride * rect.height];
            final int[] samples = new int[rect.width * rect.height];
            for (int b = 0; b < bands; b++) {
                raster.getSamples(rect.x, rect.y, rect.width, rect.height, b, samples);
                for (int i = 0; i < samples.length; i++) {
                    copy[i * bands + b] = (byte) Math.max(0, Math.min(255, samples[i]));
                }
                data[b] = copy;
                bandOffsets[b] = b;
            }
        }
    }

    /** One array per band (pixel-interleaved bands share one array). */
    public byte[][] getByteDataArrays() {
        return data;
    }

    /** Per band, the index of the rectangle's first pixel in that band's array. */
    public int[] getBandOffsets() {
        return bandOffsets;
    }

    public int getScanlineStride() {
        return scanlineStride;
    }

    public int getPixelStride() {
        return pixelStride;
    }
}
