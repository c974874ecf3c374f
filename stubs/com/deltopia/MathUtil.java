// Stand-in for the maker's utility library (com.deltopia): small numeric helpers.
package com.deltopia;

public final class MathUtil {

    /**
     * Compares two ints: negative, zero or positive as a is less than, equal to or greater than b.
     */
    public static int compare(int a, int b) {
        return Integer.compare(a, b);
    }

    /**
     * Logarithm to base 2. An exact power of two gives an exact integer.
     */
    public static double log2(double x) {
        if (x > 0 && x < Double.POSITIVE_INFINITY && x == Math.scalb(1.0, Math.getExponent(x))) {
            return Math.getExponent(x);
        }
        return Math.log(x) / Math.log(2);
    }

    /**
     * Tells whether the value is a finite number, neither NaN nor infinite.
     */
    public static boolean isDetermined(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    private MathUtil() {
    }
}
