package com.garmedor.image.internal.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** A line through two points passes through both, whatever its intercept. */
class LinearFunctionIntTest {

    @Test
    void passesThroughItsPointsWithAFractionalIntercept() {
        // The points (1, 1) and (3, 2) give slope 1/2 and intercept 1/2, which is not an integer.
        LinearFunctionInt line = new LinearFunctionInt(1, 1, 3, 2);
        assertEquals(1, line.getY(1));
        assertEquals(2, line.getY(3));
    }
}
