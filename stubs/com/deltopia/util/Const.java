// Stand-in for the maker's utility library (com.deltopia): shared drawing constants.
package com.deltopia.util;

import java.awt.Point;

public final class Const {

    /** Arc width (x) and height (y) of small rounded rectangles such as info frames. */
    public static final Point ARC = new Point(6, 6);

    /** Arc width (x) and height (y) of medium rounded rectangles such as etched borders. */
    public static final Point ARC_M = new Point(10, 10);

    private Const() {
    }
}
