// Stand-in for the host application's image cache. The host's icon art is not available, so every
// key gets a blank placeholder: a plain white 16x16 image.
package com.garmedor;

import com.garmedor.ui.UIUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;

/**
 * Shared images by key. Callers must not dispose them; they are disposed with the display.
 */
public final class ImageCache {
    private static final int SIZE = 16;
    private static final Map<String, Image> IMAGES = new HashMap<>();

    private ImageCache() {
    }

    /**
     * Returns the shared image of a key, made on first use.
     */
    public static synchronized Image getImage(String key) {
        Image image = IMAGES.get(key);
        if (image == null) {
            final Display display = UIUtil.display();
            if (IMAGES.isEmpty()) {
                display.disposeExec(ImageCache::disposeAll);
            }
            image = new Image(display, placeholder());
            IMAGES.put(key, image);
        }
        return image;
    }

    /**
     * A plain white square, opaque so that it also serves as a cursor source.
     */
    private static ImageData placeholder() {
        ImageData data = new ImageData(SIZE, SIZE, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
        Arrays.fill(data.data, (byte) 0xFF);
        return data;
    }

    private static synchronized void disposeAll() {
        for (Image image : IMAGES.values()) {
            image.dispose();
        }
        IMAGES.clear();
    }
}
