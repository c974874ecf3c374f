// Stand-in for the maker's utility library (com.deltopia): string helpers.
package com.deltopia;

public final class StringUtil {

    /**
     * Tells whether the string is null or has no characters.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private StringUtil() {
    }
}
