// Stand-in for Java Advanced Imaging's internal operation helpers (com.sun.media.jai.opimage): reading the layout hint.
package com.sun.media.jai.opimage;

import java.awt.RenderingHints;

import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;

/**
 * Helpers for rendered-image factories.
 */
public class RIFUtil {
    private RIFUtil() {
    }

    /** The {@link JAI#KEY_IMAGE_LAYOUT} hint, or null. */
    public static ImageLayout getImageLayoutHint(RenderingHints hints) {
        return hints == null ? null : (ImageLayout) hints.get(JAI.KEY_IMAGE_LAYOUT);
    }
}
