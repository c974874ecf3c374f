/*
 * Implements the scale factor as an int fraction numerator/denominator that is never reduced.
 * Comparisons cross-multiply in long, and composition multiplies numerators and denominators. A
 * double becomes a fraction over 10000, keeping four decimal places. Integer results are computed
 * in double arithmetic and then floored, ceiled or rounded. NO_SCALE is reused only for exactly
 * 1/1; other fractions equal to one are separate objects that still compare equal.
 */
package com.garmedor.image.internal;

import java.math.RoundingMode;

final class ScaleRational extends Scale {
    /**
     * Fixed denominator for double input: 0.33333 becomes round(3333.3)=3333, giving 3333/10000.
     */
    private final static int COEFF = 10000;
    private final static ScaleRational NO_SCALE = new ScaleRational(1, 1);

    static Scale createInt(final double value) {
        final double numeratorD = value * COEFF;
        // Values above 214748.3647 would overflow the int numerator, so they are refused.
        if (numeratorD > Integer.MAX_VALUE)
            throw new IllegalArgumentException("Too high value: " + numeratorD);
        return createInt((int)Math.round(numeratorD), COEFF);
    }

    private static final ScaleRational createInt(final int numerator, final int denominator) {
        if (numerator == 1 && denominator == 1)
            return NO_SCALE;
        return new ScaleRational(numerator, denominator);
    }

    static final ScaleRational createInt(
            final int inWidth,
            final int inHeight,
            final int outWidth,
            final int outHeight
    ) {
        // Each axis ratio keeps the sizes as given, so 500 over 2000 stays 500/2000 rather than
        // 1/4.
        final ScaleRational value1 = createInt(outWidth, inWidth);
        final ScaleRational value2 = createInt(outHeight, inHeight);

        // The comparison is strict, so when both ratios are equal the height fraction is returned.
        return value1.compareTo(value2) < 0 ? value1 : value2;
    }

    private final int numerator;
    private final int denominator;

    private ScaleRational(final int numerator, final int denominator)
            throws IllegalArgumentException
    {
        // A zero numerator is accepted here; only negative values are refused.
        if (numerator < 0)
            throw new IllegalArgumentException("Numerator is negative");
        if (denominator <= 0)
            throw new IllegalArgumentException("Denominator is not positive");
        this.numerator = numerator;
        this.denominator = denominator;
    }

    @Override
    public int compareTo(final Scale obj) {
        final ScaleRational other = (ScaleRational)obj;
        // Products of two ints fit in a long and denominators are positive, so the cross products
        // order the fractions without overflow or sign flips: 1/2 against 2/4 gives 4 and 4, which
        // compare equal.
        final long left = (long)numerator * (long)other.denominator;
        final long right = (long)denominator * (long)other.numerator;

        final int result;
        if (left < right)
            result = -1;
        else if (left > right)
            result = 1;
        else
            result = 0;

        return result;
    }

    @Override
    public double getValueAsDouble() {
        // Equal fractions such as 1/2 and 2/4 give the same double, so the hash inherited from
        // Scale agrees with compareTo.
        return (double)numerator / (double)denominator;
    }

    @Override
    int scaleInt(final int input, final boolean invert, final RoundingMode roundMode) {
        final int output;

        // The input is widened to double before multiplying, so input times the numerator or
        // denominator cannot overflow int; with 1/4, input 7 gives 1.75, which becomes 1, 2 or 2
        // depending on the mode.
        switch (roundMode) {
            case FLOOR:
                if (invert)
                    output = (int)Math.floor(input * (double)denominator / (double)numerator);
                else
                    output = (int)Math.floor(input * (double)numerator / (double)denominator);
                break;
            case CEILING:
                if (invert)
                    output = (int)Math.ceil(input * (double)denominator / (double)numerator);
                else
                    output = (int)Math.ceil(input * (double)numerator / (double)denominator);
                break;
            case HALF_UP:
                if (invert)
                    output = (int)Math.round(input * (double)denominator / (double)numerator);
                else
                    output = (int)Math.round(input * (double)numerator / (double)denominator);
                break;
            default:
                throw new IllegalArgumentException("mode: " + roundMode);
        }

        return output;
    }

    @Override
    Scale scaleInt(final Scale coeff, final boolean invert) {
        final long newNumerator;
        final long newDenominator;

        final ScaleRational other = (ScaleRational)coeff;

        // Dividing multiplies by the reciprocal of coeff; because fractions are never reduced, the
        // numbers grow with each composition.
        if (invert) {
            newNumerator = (long)numerator * (long)other.denominator;
            newDenominator = (long)denominator * (long)other.numerator;
        }
        else {
            newNumerator = (long)numerator * (long)other.numerator;
            newDenominator = (long)denominator * (long)other.denominator;
        }

        // Non-positive results and results above the int range are refused:
        // (3333/10000)*(3333/10000) gives 11108889/100000000, and a third such factor pushes the
        // denominator to 10^12, which throws.
        if (newNumerator <= 0 || newDenominator <= 0 ||
            newNumerator > Integer.MAX_VALUE || newDenominator > Integer.MAX_VALUE)
        {
            throw new IllegalArgumentException("New scale coefficient is out of range " + this +
                    (invert ? '/' : '*') + coeff);
        }

        return createInt((int)newNumerator, (int)newDenominator);
    }

    @Override
    public String toString() {
        // Whole numbers print without a denominator; other values show the fraction and its value
        // to five places.
        if (denominator == 1)
            return numerator + "";
        return String.format("%d/%d [%.5f]", numerator, denominator, getValueAsDouble());
    }
}
