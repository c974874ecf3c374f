/*
 * Checks the Zoom presets and stepping, including steps from values between presets and the null
 * past each end. It also covers parsing of percentages and display names, the fit scale, and the
 * slider mapping between ints and zooms.
 */
package com.garmedor.image.internal.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garmedor.image.internal.Scale;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Zoom presets, steps, parsing, fitting and the slider mapping. */
class ZoomTest {

    private static double scale(Zoom zoom) {
        return zoom.getScale().getValueAsDouble();
    }

    @Test
    void stepsGoThroughThePresetsAndStopAtTheEnds() {
        assertEquals("[0.1, 0.25, 0.5, 0.75, 1.0, 1.25, 1.5, 1.75, 2.0, 4.0, 8.0, 16.0]", Zoom.getListPredefinedScale()
                .stream().map(z -> String.valueOf(scale(z))).collect(Collectors.toList()).toString());
        assertEquals(1.25, scale(Zoom.ACTUAL_SIZE.zoomIn()));
        assertEquals(0.75, scale(Zoom.ACTUAL_SIZE.zoomOut()));
        // 110% lies between 100% and 125%, so zooming in goes to the preset above and zooming out
        // to the one below.
        assertEquals(1.25, scale(Zoom.fromString("110%").zoomIn()));
        assertEquals(1.0, scale(Zoom.fromString("110%").zoomOut()));
        // 2000% is above the largest preset of 16, so zooming out lands on 16.
        assertEquals(16.0, scale(Zoom.fromString("2000%").zoomOut()));
        assertNull(Zoom.MAX.zoomIn());
        assertNull(Zoom.MIN.zoomOut());
    }

    @Test
    void parsesPercentagesAndPresetNames() {
        assertEquals(1.5, scale(Zoom.fromString("150%")));
        assertEquals(Zoom.FIT_IMAGE, Zoom.fromString("Fit"));
        // The combo shows the display names (locale-dependent, e.g. "1,600%") and parses them back.
        assertEquals(Zoom.MAX, Zoom.fromString(Zoom.MAX.displayName()));
    }

    @Test
    void fitScalesTheWholeImageIntoTheComponent() {
        assertFalse(Zoom.FIT_IMAGE.hasScale());
        // Fit takes the smaller ratio: 500 / 2000 = 0.25 beats 500 / 1000 = 0.5, whichever side is
        // the long one.
        assertEquals(Scale.create(0.25), Zoom.FIT_IMAGE.getScaleFor(2000, 1000, 500, 500));
        assertEquals(Scale.create(0.25), Zoom.FIT_IMAGE.getScaleFor(1000, 2000, 500, 500));
        assertEquals(Scale.NO, Zoom.ACTUAL_SIZE.getScaleFor(2000, 1000, 500, 500));
    }

    @Test
    void sliderMapsPiecewiseLinearlyFromMinThroughActualSizeToMax() {
        // The slider value 1 maps to MIN.
        assertEquals(Zoom.MIN, Zoom.zoomFromInt(1));
        assertEquals(Zoom.ACTUAL_SIZE, Zoom.zoomFromInt(500));
        // From 500 to 1000 the scale runs linearly from 1.0 to 16.0, so 750, halfway, gives (1 +
        // 16) / 2 = 8.5.
        assertEquals(8.5, scale(Zoom.zoomFromInt(750)));
        assertEquals(Zoom.MAX, Zoom.zoomFromInt(1000));
        // The mapping also works backwards: ACTUAL_SIZE gives the slider value 500.
        assertEquals(500, Zoom.ACTUAL_SIZE.getScaleAsInt());
    }
}
