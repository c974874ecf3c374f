// Stand-in for the maker's utility library (com.deltopia): human-readable file sizes.
package com.deltopia.eclipse.util;

import java.util.Locale;

public final class SizeFormatter {

    private static final String[] UNITS = { "bytes", "KB", "MB", "GB", "TB", "PB", "EB" };

    /**
     * Formats a size in bytes with base 1024, e.g. {@code "512 bytes"}, {@code "1.50 KB"} or
     * {@code "2.25 MB"} for two fraction digits. A negative (unknown) size gives {@code ""}.
     */
    public static String format(long bytes, int fractionDigits) {
        if (bytes < 0) {
            return "";
        }
        if (bytes < 1024) {
            return bytes + " " + UNITS[0];
        }
        final int digits = Math.max(0, fractionDigits);
        final double rounding = Math.pow(10, digits);
        double value = bytes;
        int unit = 0;
        // The next unit is taken when the rounded value would show 1024 or more.
        while (unit < UNITS.length - 1 && Math.round(value * rounding) >= 1024 * rounding) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%." + digits + "f %s", value, UNITS[unit]);
    }

    private SizeFormatter() {
    }
}
