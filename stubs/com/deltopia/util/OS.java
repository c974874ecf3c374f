// Stand-in for the maker's utility library (com.deltopia): flags for the running operating system.
package com.deltopia.util;

public final class OS {

    private static final String NAME = System.getProperty("os.name", "");

    /** Running on Mac OS X. */
    public static final boolean OSX = NAME.startsWith("Mac");

    /** Running on Linux. */
    public static final boolean LINUX = NAME.startsWith("Linux");

    private OS() {
    }
}
