// Stand-in for Java Advanced Imaging's internal utilities (com.sun.media.jai.util): a naive CMYK color space.
package com.sun.media.jai.util;

import java.awt.color.ColorSpace;

/**
 * CMYK without a profile: R = (1 - C)(1 - K) and so on; CIEXYZ goes through sRGB.
 */
public final class SimpleCMYKColorSpace extends ColorSpace {
    private static final long serialVersionUID = 1L;

    private static ColorSpace theInstance;

    private final ColorSpace srgb = ColorSpace.getInstance(ColorSpace.CS_sRGB);

    private SimpleCMYKColorSpace() {
        super(TYPE_CMYK, 4);
    }

    public static synchronized ColorSpace getInstance() {
        if (theInstance == null) {
            theInstance = new SimpleCMYKColorSpace();
        }
        return theInstance;
    }

    @Override
    public float[] toRGB(float[] cmyk) {
        final float k = 1 - cmyk[3];
        return new float[] {(1 - cmyk[0]) * k, (1 - cmyk[1]) * k, (1 - cmyk[2]) * k};
    }

    @Override
    public float[] fromRGB(float[] rgb) {
        final float max = Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
        if (max <= 0) {
            return new float[] {0, 0, 0, 1};
        }
        return new float[] {1 - rgb[0] / max, 1 - rgb[1] / max, 1 - rgb[2] / max, 1 - max};
    }

    @Override
    public float[] toCIEXYZ(float[] cmyk) {
        return srgb.toCIEXYZ(toRGB(cmyk));
    }

    @Override
    public float[] fromCIEXYZ(float[] xyz) {
        return fromRGB(srgb.fromCIEXYZ(xyz));
    }
}
