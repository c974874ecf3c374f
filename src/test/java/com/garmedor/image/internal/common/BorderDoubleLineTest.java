package com.garmedor.image.internal.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Insets;

import org.eclipse.swt.graphics.Color;
import org.junit.jupiter.api.Test;

/** The border's insets are its two lines plus the gap. */
class BorderDoubleLineTest {

    @Test
    void withoutAGapTheInsetsAreTheTwoLines() {
        Color black = new Color(0, 0, 0);
        // Two lines and no gap give an inset of 2 on every side.
        assertEquals(new Insets(2, 2, 2, 2), new BorderDoubleLine(black, black, false, 0, 0).getInsets());
    }
}
