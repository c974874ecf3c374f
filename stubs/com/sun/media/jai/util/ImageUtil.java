// Stand-in for Java Advanced Imaging's internal utilities (com.sun.media.jai.util): clamping and default color models.
package com.sun.media.jai.util;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;
import java.util.Arrays;
import java.util.Map;

/**
 * Image helpers.
 */
public final class ImageUtil {
    private ImageUtil() {
    }

    /** The value clamped to 0..255, as a byte. */
    public static byte clampByte(int in) {
        return (byte) (in > 0xff ? 0xff : in < 0 ? 0 : in);
    }

    /**
     * A color model for a component sample model of 1 to 4 bands: gray, gray and alpha, sRGB, or
     * sRGB and alpha (not premultiplied, of the sample model's type); null otherwise.
     */
    public static ColorModel getCompatibleColorModel(SampleModel sm, Map config) {
        if (!(sm instanceof ComponentSampleModel)) {
            return null;
        }
        final int bands = sm.getNumBands();
        if (bands < 1 || bands > 4) {
            return null;
        }
        final int type = sm.getDataType();
        final int[] bits = new int[bands];
        Arrays.fill(bits, DataBuffer.getDataTypeSize(type));
        final ColorSpace cs = ColorSpace.getInstance(bands < 3 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
        final boolean alpha = bands == 2 || bands == 4;
        return new ComponentColorModel(cs, bits, alpha, false, alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE,
                type);
    }
}
