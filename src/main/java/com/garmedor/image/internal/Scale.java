/*
 * Represents a positive image scale factor and applies it to integer sizes, points, rectangles and
 * other scales, either by multiplying by it or by dividing by it. The static create methods check
 * their input and then pass construction to one of three subclasses, chosen by the constant SCALE,
 * which is currently the rational one. The geometry methods go through the private scale helpers
 * to the subclass's scaleInt, which does the arithmetic and the rounding. Equality, identity and
 * hashing rest on each subclass's compareTo and getValueAsDouble.
 */
package com.garmedor.image.internal;

import com.garmedor.image.internal.common.GeomUtil;
import com.deltopia.MathUtil;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.RenderedImage;
import java.math.RoundingMode;

public abstract class Scale implements Comparable<Scale> {
    private final static int SCALE_DOUBLE = 1;
    private final static int SCALE_BIG_DECIMAL = 2;
    private final static int SCALE_RATIONAL = 3;
    /**
     * Selects the implementation used by every factory method. Each subclass's compareTo casts its
     * argument to its own class, so scales built by different implementations cannot be compared.
     */
    private final static int SCALE = SCALE_RATIONAL;

    /**
     * Identity scale, one input unit per output unit; isIdentity compares against it.
     */
    public final static Scale NO = create(1, 1, 1, 1);

    public static final Scale create(final double value)
            throws IllegalArgumentException
    {
        // Rejects non-positive values and values that MathUtil.isDetermined refuses, so the
        // subclass converters only receive positive input from here.
        if (!MathUtil.isDetermined(value))
            throw new IllegalArgumentException("Not-determined value " + value);
        if (value <= 0.0d)
            throw new IllegalArgumentException("Not positive value " + value);

        final Scale scale;

        switch (SCALE) {
            case SCALE_DOUBLE:
                scale = ScaleDouble.createInt(value);
                break;
            case SCALE_BIG_DECIMAL:
                scale = ScaleBigDecimal.createInt(value);
                break;
            case SCALE_RATIONAL:
                scale = ScaleRational.createInt(value);
                break;
            default:
                throw new IllegalStateException();
        }

        return scale;
    }

    public static final Scale create(final int width, final int height)
            throws IllegalArgumentException
    {
        if (width <= 0 || height <= 0)
            throw new IllegalArgumentException("Invalid sizes: " + width + '/' + height);
        // Giving the same size as both input and output yields a ratio of one on each axis, which
        // is the identity scale.
        return create(width, height, width, height);
    }

    /**
     * Builds the factor that fits the input size inside the output size. With the rational
     * implementation each axis gets out/in and the smaller one wins: 2000x1000 into 500x400 gives
     * 500/2000 and 400/1000, so 500/2000 is returned and the height becomes 250.
     */
    public static final Scale create(final int inWidth, final int inHeight, final int outWidth, final int outHeight)
            throws IllegalArgumentException
    {
        if (inWidth <= 0 || inHeight <= 0)
            throw new IllegalArgumentException("Invalid input size " + inWidth + 'x' + inHeight);
        if (outWidth <= 0 || outHeight <= 0)
            throw new IllegalArgumentException("Invalid output size " + outWidth + 'x' + outHeight);

        final Scale scale;

        switch (SCALE) {
            case SCALE_DOUBLE:
                scale = ScaleDouble.createInt(inWidth, inHeight, outWidth, outHeight);
                break;
            case SCALE_BIG_DECIMAL:
                scale = ScaleBigDecimal.createInt(inWidth, inHeight, outWidth, outHeight);
                break;
            case SCALE_RATIONAL:
                scale = ScaleRational.createInt(inWidth, inHeight, outWidth, outHeight);
                break;
            default:
                throw new IllegalStateException();
        }

        return scale;
    }

    public static final Scale create(final RenderedImage imageChain, final ImageInfo info)
            throws IllegalArgumentException
    {
        if (info == null)
            throw new NullPointerException("descriptor");
        if (imageChain == null)
            throw new NullPointerException("image");
        // The input size comes from the descriptor and the output size from the image, so
        // multiplying maps descriptor coordinates to image coordinates and dividing maps them
        // back.
        return create(info.width, info.height, imageChain.getWidth(), imageChain.getHeight());
    }

    public final Dimension divide(final Dimension dim) {
        return scale(dim, true);
    }

    public final Point divide(final Point size) {
        return scale(size, true);
    }

    public final Rectangle divide(final Rectangle rect) {
        return scale(rect, true);
    }

    public final Scale divide(final Scale coeff)
            throws NullPointerException
    {
        if (coeff == null)
            throw new NullPointerException("scale");

        return scaleInt(coeff, true);
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        // The same-class check comes first because compareTo casts; after that, equal value means
        // equal objects, so rationals 1/2 and 2/4 are equal.
        return compareTo((Scale)obj) == 0;
    }

    public abstract double getValueAsDouble();

    @Override
    public int hashCode() {
        // The hash comes from the double value, so scales that are stored differently but compare
        // equal, such as 1/2 and 2/4, hash alike as long as their doubles match.
        final long bits = Double.doubleToLongBits(getValueAsDouble());
        return (int)(bits ^ (bits >>> 32));
    }

    public final boolean isIdentity() {
        // Compares by value, so a rational such as 3/3 counts as identity even though it is not
        // the NO instance.
        return compareTo(NO) == 0;
    }

    public final Dimension multiply(final Dimension dim) {
        return scale(dim, false);
    }

    public final Point multiply(final Point size) {
        return scale(size, false);
    }

    public final Rectangle multiply(final Rectangle rect) {
        return scale(rect, false);
    }

    public final Scale multiply(final Scale coeff) {
        return scaleInt(coeff, false);
    }

    private final Dimension scale(final Dimension dim, final boolean divide)
            throws IllegalArgumentException
    {
        // Empty sizes are rejected, and each side is then rounded half up on its own.
        if (GeomUtil.isEmpty(dim))
            throw new IllegalArgumentException("Empty size: " + dim);
        final int width = scaleInt(dim.width, divide);
        final int height = scaleInt(dim.height, divide);
        return new Dimension(width, height);
    }

    /**
     * Unlike the Dimension version, points are not checked, so zero and negative coordinates go
     * straight to scaleInt.
     */
    private final Point scale(final Point size, final boolean divide) {
        final int x = scaleInt(size.x, divide);
        final int y = scaleInt(size.y, divide);
        return new Point(x, y);
    }

    /**
     * Start corners are floored and end corners are ceiled, so the result covers every output
     * pixel the input rectangle touches: multiplying x=3, width=4 by 1/2 gives start floor(1.5)=1,
     * end ceil(3.5)=4, width 3.
     */
    protected Rectangle scale(final Rectangle rect, final boolean invert) {
        if (rect.isEmpty())
            throw new IllegalArgumentException("Empty rect: " + rect);
        final int xStart = scaleInt(rect.x, invert, RoundingMode.FLOOR);
        final int yStart = scaleInt(rect.y, invert, RoundingMode.FLOOR);
        // The end edges are scaled separately instead of the width, so the new width is the
        // difference of two independently rounded edges.
        final int xEnd = rect.x + rect.width;
        final int yEnd = rect.y + rect.height;
        final int width = scaleInt(xEnd, invert, RoundingMode.CEILING) - xStart;
        final int height = scaleInt(yEnd, invert, RoundingMode.CEILING) - yStart;

        return new Rectangle(xStart, yStart, width, height);
    }

    final int scaleInt(final int input, final boolean invert) {
        // Default rounding for sizes and points is half up: 7 multiplied by 1/4 gives 1.75, which
        // rounds to 2.
        return scaleInt(input, invert, RoundingMode.HALF_UP);
    }

    abstract int scaleInt(final int input, final boolean invert, final RoundingMode roundMode);

    /**
     * Combines two factors of the same subclass; invert true gives this divided by coeff, false
     * gives the product.
     */
    abstract Scale scaleInt(Scale coeff, boolean invert);
}
