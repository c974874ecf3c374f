/*
 * Implements the scale factor as a plain positive double. All arithmetic is done in floating
 * point, and results are turned into integers with Math.floor, Math.ceil or Math.round. The
 * factory methods reuse NO_SCALE for exactly 1.0, and the fit factor for two sizes comes from
 * GeomUtil.computeScaleFit.
 */
package com.garmedor.image.internal;

import com.garmedor.image.internal.common.GeomUtil;
import com.deltopia.MathUtil;

import java.math.RoundingMode;

final class ScaleDouble extends Scale {
    private final static ScaleDouble NO_SCALE = new ScaleDouble(1.0d);

    static Scale createInt(final double value) {
        // Double.compare treats only exactly 1.0 as identity; a value such as 0.9999999 gets its
        // own instance.
        if (Double.compare(value, 1.0d) == 0)
            return NO_SCALE;
        return new ScaleDouble(value);

    }

    static Scale createInt(final int inWidth, final int inHeight, final int outWidth, final int outHeight)
            throws IllegalArgumentException
    {
        return createInt(GeomUtil.computeScaleFit(inWidth, inHeight, outWidth, outHeight));
    }

    private final double value;

    private ScaleDouble(final double value)
            throws IllegalArgumentException
    {
        // Repeats the checks of Scale.create, because the size-based factory reaches createInt
        // with a computed double that was never checked.
        if (!MathUtil.isDetermined(value))
            throw new IllegalArgumentException("Not-determined value " + value);
        if (value <= 0.0d)
            throw new IllegalArgumentException("Not positive value " + value);
        this.value = value;
    }

    @Override
    public int compareTo(final Scale obj) {
        final double otherValue = ((ScaleDouble)obj).value;
        return Double.compare(value, otherValue);
    }

    @Override
    public double getValueAsDouble() {
        return value;
    }

    @Override
    public int hashCode() {
        // The value is positive after the constructor, so this folds the same bits as
        // Scale.hashCode.
        final long bits = (value != 0) ? Double.doubleToLongBits(value) : 0;
        return (int)(bits ^ (bits >>> 32));
    }

    @Override
    int scaleInt(final int input, final boolean invert, final RoundingMode roundMode) {
        final double output = invert ? input / value : input * value;
        final int result;

        // Only FLOOR, CEILING and HALF_UP are handled, and any other mode throws; an output of
        // 1.75 gives 1, 2 and 2 respectively.
        switch (roundMode) {
            case FLOOR:
                result = (int)Math.floor(output);
                break;
            case CEILING:
                result = (int)Math.ceil(output);
                break;
            case HALF_UP:
                result = (int)Math.round(output);
                break;
            default:
                throw new IllegalArgumentException("mode: " + roundMode);
        }

        return result;
    }

    @Override
    Scale scaleInt(final Scale coeff, final boolean invert) {
        if (invert)
            return create(value / ((ScaleDouble)coeff).value);
        else
            return create(value * ((ScaleDouble)coeff).value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
