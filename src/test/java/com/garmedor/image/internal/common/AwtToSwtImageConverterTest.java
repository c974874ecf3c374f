/*
 * Checks that rasterToImageData turns an AWT raster and its colour model into SWT image data whose
 * palette gives back the expected colour at one pixel. The three cases are an indexed image with a
 * translucent 256-entry palette, a gray raster whose bounds do not start at the origin, and a
 * sub-image that shares its parent's raster. Each case reads a single pixel through the rgb
 * helper.
 */
package com.garmedor.image.internal.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.Test;

/** Tiles become SWT image data: palettes, gray tiles away from the origin and sub-images. */
class AwtToSwtImageConverterTest {

    /**
     * Maps the pixel value through the palette, so the same lookup serves indexed and direct
     * palettes.
     */
    private static RGB rgb(ImageData data, int x, int y) {
        return data.palette.getRGB(data.getPixel(x, y));
    }

    @Test
    void translucentPaletteKeepsAllItsEntries() {
        // Builds a gray ramp in which entry i is (i, i, i), and every entry has alpha 128.
        byte[] level = new byte[256];
        byte[] alpha = new byte[256];
        for (int i = 0; i < 256; i++) {
            level[i] = (byte) i;
            alpha[i] = (byte) 128;
        }
        IndexColorModel cm = new IndexColorModel(8, 256, level, level, level, alpha);
        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_INDEXED, cm);
        // Index 200 sits near the end of the palette, so it reads back as (200, 200, 200) only if
        // all 256 entries survive the conversion.
        image.getRaster().setSample(1, 0, 0, 200);
        assertEquals(new RGB(200, 200, 200), rgb(AwtToSwtImageConverter.rasterToImageData(image.getRaster(), cm), 1, 0));
    }

    @Test
    void grayTileAwayFromTheOriginReadsItsOwnPixels() {
        ComponentColorModel gray = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false,
                Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        // The translated child shares the data but has its own coordinate range, with x running
        // from 4 to 7 instead of 0 to 3.
        WritableRaster tile = gray.createCompatibleWritableRaster(4, 4).createWritableTranslatedChild(4, 0);
        // Raster point (5, 1) is column 1 of the tile, so it must appear at image-data point (1,
        // 1).
        tile.setSample(5, 1, 0, 200);
        assertEquals(new RGB(200, 200, 200), rgb(AwtToSwtImageConverter.rasterToImageData(tile, gray), 1, 1));
    }

    @Test
    void subImageOfAnRgbImageShowsItsOwnPixels() {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_3BYTE_BGR);
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 4; x++)
                image.setRGB(x, y, x * 60 << 16 | y * 60 << 8 | 7);
        // Sub-image point (1, 1) is parent point (2, 3), so the expected colour is red 120, green
        // 180 and blue 7.
        BufferedImage sub = image.getSubimage(1, 2, 2, 2);
        assertEquals(new RGB(120, 180, 7),
                rgb(AwtToSwtImageConverter.rasterToImageData(sub.getRaster(), sub.getColorModel()), 1, 1));
    }
}
