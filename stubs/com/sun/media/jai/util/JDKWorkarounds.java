// Stand-in for Java Advanced Imaging's internal utilities (com.sun.media.jai.util): the sample/color model compatibility test.
package com.sun.media.jai.util;

import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.SampleModel;

/**
 * Compatibility checks.
 */
public final class JDKWorkarounds {
    private JDKWorkarounds() {
    }

    /**
     * True if either is null, or the color model accepts the sample model (for a component color
     * model also: one band per component, each band holding at least the component's bits).
     */
    public static boolean areCompatibleDataModels(SampleModel sm, ColorModel cm) {
        if (sm == null || cm == null) {
            return true;
        }
        if (!cm.isCompatibleSampleModel(sm)) {
            return false;
        }
        if (cm instanceof ComponentColorModel) {
            if (sm.getNumBands() != cm.getNumComponents()) {
                return false;
            }
            for (int b = 0; b < sm.getNumBands(); b++) {
                if (sm.getSampleSize(b) < cm.getComponentSize(b)) {
                    return false;
                }
            }
        }
        return true;
    }
}
