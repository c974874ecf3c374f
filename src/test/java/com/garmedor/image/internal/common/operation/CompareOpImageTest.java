/*
 * Builds a compare image with the CHANGED kind from two 2x1 images held in a Vector. A new Vector
 * has more capacity than its two elements. The test then reads the fourth band of the result,
 * which must be 0 where the sources agree and 255 where they differ.
 */
package com.garmedor.image.internal.common.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** The compare image counts its sources, not the room of the vector that holds them. */
class CompareOpImageTest {

    /**
     * Returns a 2x1 BGR image whose two pixels take the given colours.
     */
    private static BufferedImage image(int rgb0, int rgb1) {
        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_3BYTE_BGR);
        image.setRGB(0, 0, rgb0);
        image.setRGB(1, 0, rgb1);
        return image;
    }

    @Test
    void aVectorWithSpareRoomComparesTwoWay() {
        Vector<RenderedImage> sources = new Vector<RenderedImage>();
        sources.add(image(0x336699, 0x336699));
        sources.add(image(0x336699, 0xffffff));
        Raster shown = new CompareOpImage.Builder().sources(sources).deltaKind(ImageDeltaKind.CHANGED).build().getData();
        // Both sources have 0x336699 at pixel 0, so that pixel does not count as changed.
        assertEquals(0, shown.getSample(0, 0, 3));
        // Pixel 1 is 0x336699 in one source and white in the other, so it is marked.
        assertEquals(255, shown.getSample(1, 0, 3));
    }
}
