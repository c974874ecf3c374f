package com.garmedor.image.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Rectangle;
import java.math.RoundingMode;

import org.junit.jupiter.api.Test;

/** Canvas rectangles map to layer pixels and back covering every touched pixel. */
class ScaleTest {

    @Test
    void rectanglesMapOutwardToWholePixels() {
        // 3..4 at 0.3 spans 0.9..1.2, and 2..4 divided by 3 spans 0.67..1.33: pixels 0 and 1 both times.
        assertEquals(new Rectangle(0, 0, 2, 2), Scale.create(0.3).multiply(new Rectangle(3, 3, 1, 1)));
        assertEquals(new Rectangle(0, 0, 2, 2), Scale.create(3.0).divide(new Rectangle(2, 2, 2, 2)));
    }

    @Test
    void bigDecimalScaleRoundsByTheModeAndDividesByAnyScale() {
        // 0.5 × 5 = 2.5, and HALF_UP rounds it to 3.
        assertEquals(3, ScaleBigDecimal.createInt(0.5).scaleInt(5, false, RoundingMode.HALF_UP));
        // Dividing by 3.0 gives a ratio no finite decimal holds, so only the value within 1e-9 is
        // checked.
        assertEquals(1.0 / 3, ScaleBigDecimal.createInt(1.0).divide(ScaleBigDecimal.createInt(3.0)).getValueAsDouble(), 1e-9);
    }
}
