// Stand-in for the host application's image keys of its image cache.
package com.garmedor;

/**
 * Keys of the images in {@link ImageCache}.
 */
public final class ImageConst {
    public static final String IMAGE_FIT_TO_VIEW = "imageFitToView";
    public static final String IMAGE_ACTUAL_SIZE = "imageActualSize";
    public static final String SHOW_PANNER = "showPanner";
    public static final String PANNER_CURSOR = "pannerCursor";

    private ImageConst() {
    }
}
