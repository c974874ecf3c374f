/*
 * Implements the scale factor as a single BigDecimal. Division is carried out to 32 decimal places
 * and multiplication is exact, and results are then rounded to whole numbers with the caller's
 * mode. The factory methods return the shared NO_SCALE instance when the value equals one.
 */
package com.garmedor.image.internal;

import java.math.BigDecimal;
import java.math.RoundingMode;

final class ScaleBigDecimal extends Scale {
    private final static ScaleBigDecimal NO_SCALE = new ScaleBigDecimal(BigDecimal.ONE);

    private final static BigDecimal createBI(final int value) {
        return BigDecimal.valueOf(value);
    }

    private static final ScaleBigDecimal createInt(final BigDecimal value) {
        // BigDecimal.equals also compares scale, so only a one with scale zero returns the cached
        // instance; a value such as 1.000 gets a new object that still compares equal to it.
        if (value.equals(BigDecimal.ONE))
            return NO_SCALE;
        return new ScaleBigDecimal(value);
    }

    static ScaleBigDecimal createInt(final double value) {
        final BigDecimal valueBI = BigDecimal.valueOf(value);
        return createInt(valueBI);
    }

    static ScaleBigDecimal createInt(final int inWidth, final int inHeight, final int outWidth, final int outHeight) {
        if (inWidth == 1 && outWidth == 1 && inHeight == 1 && outHeight == 1)
            return NO_SCALE;
        // Each axis ratio out/in is computed to 32 places, half up, and the smaller one is kept so
        // the whole input fits; 2000x1000 into 500x400 gives 0.25.
        final BigDecimal width = scaleInt(outWidth, inWidth, true, RoundingMode.HALF_UP);
        final BigDecimal height = scaleInt(outHeight, inHeight, true, RoundingMode.HALF_UP);

        final BigDecimal coeff = width.compareTo(height) < 0 ? width : height;

        return createInt(coeff);
    }

    private static final BigDecimal scaleInt(
            final BigDecimal input,
            final BigDecimal coeff,
            final boolean invertCoeff,
            final RoundingMode roundMode
    ) {
        if (coeff.equals(BigDecimal.ZERO))
            throw new IllegalArgumentException("zero coefficient");

        final BigDecimal res;

        // A fixed result scale is needed because a quotient such as 1/3 has no finite decimal
        // form, and BigDecimal.divide would throw without one.
        if (invertCoeff)
            res = input.divide(coeff, 32, roundMode);
        else
            res = input.multiply(coeff);

        return res;
    }

    private static final BigDecimal scaleInt(
            final int input,
            final int coeff,
            final boolean invertCoeff,
            final RoundingMode roundMode
    ) {
        return scaleInt(createBI(input), createBI(coeff), invertCoeff, roundMode);
    }

    private final BigDecimal value;

    private ScaleBigDecimal(final BigDecimal value)
            throws IllegalArgumentException
    {
        // signum rejects zero and negative values whatever their BigDecimal scale.
        if (value.signum() <= 0)
            throw new IllegalArgumentException("Not positive value " + value);
        this.value = value;
    }

    @Override
    public int compareTo(final Scale obj) {
        // The cast makes a comparison with another implementation throw ClassCastException.
        final ScaleBigDecimal other = (ScaleBigDecimal)obj;
        return value.compareTo(other.value);
    }

    @Override
    public double getValueAsDouble() {
        return value.doubleValue();
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    int scaleInt(final int input, final boolean invert, final RoundingMode roundMode) {
        final BigDecimal inputBI = createBI(input);
        // When dividing, the result is rounded twice with the same mode, first to 32 places and
        // then to an integer; 7 divided by 0.25 gives 28.
        return scaleInt(inputBI, value, invert, roundMode).setScale(0, roundMode).intValue();
    }

    @Override
    Scale scaleInt(final Scale coeff, final boolean invert) {
        if (invert)
            return createInt(value.divide(((ScaleBigDecimal)coeff).value, 32, RoundingMode.HALF_UP));
        else
            return createInt(value.multiply(((ScaleBigDecimal)coeff).value));
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
