/*
 * Supports image readers with two static helpers: one maps a stepped, subsampled run of source
 * pixels onto destination coordinates, and the other reads a variable-length integer from an image
 * stream. The public computeUpdatedPixels calls the private per-dimension routine once for X and
 * once for Y, and the two calls write into alternating slots of one six-element array.
 */
package com.garmedor.image.internal.loaders.common;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

public class ReaderUtil {
    /*  Computes pixel info for a single dimension */
    private static void computeUpdatedPixels(int srcOffset,
        int srcLength,
        int dstOffset,
        int minDstOffset,
        int maxDstOffset,
        int subsampling,
        int srcStartOffset,
        int srcCount,
        int srcStep,
        int[] dstInfo,
        int info_i) {
        int dstIndex=-1;
        int dstTail = -1;
        int dstHead = -1;
        int dstWidth = 0;
        boolean enteredIf = false;

        // A position maps only if it lies at or past srcOffset on the subsampling grid; positions
        // below minDstOffset are skipped, and the first one past the region or past maxDstOffset
        // ends the scan.
        for (int i=0; i<srcCount; i++) {
            int srcIndex = srcStartOffset + i*srcStep;
            if (srcIndex>=srcOffset && (srcIndex-srcOffset)%subsampling == 0) {
                if (srcIndex >= srcOffset + srcLength) break;
                int dstPos = dstOffset + (srcIndex-srcOffset)/subsampling;
                if (dstPos<minDstOffset) continue;
                if (dstPos > maxDstOffset) break;
                if (!enteredIf) {
                    enteredIf = true;
                    dstIndex = dstPos;
                    dstHead = dstIndex;
                } else if (dstTail == -1) {
                    dstTail = dstPos;
                }
                dstWidth = dstPos;
            }
        }

        dstInfo[info_i] = dstIndex;
        if (!enteredIf) {
            dstInfo[info_i+2] = 0;
        } else {
            dstInfo[info_i+2] = dstWidth - dstIndex + 1;
        }
        // This is the spacing between the first two mapped positions, and it is at least 1, since
        // dstTail stays -1 after one hit or none. Example: region 0..9, subsampling 2, start 0,
        // step 4 maps sources 0, 4, 8 to 0, 2, 4, giving index 0, span 5 and spacing 2.
        dstInfo[info_i+4] = Math.max(dstTail - dstHead,1);
    }
    
    /**
     * Computes the pixel indices and the number of pixels to update
     * for a given pair of source and destination regions.
     */
    public static int[] computeUpdatedPixels(Rectangle sourceRegion,
        Point destinationOffset,
        int minDestX, int minDestY,
        int maxDestX, int maxDestY,
        int sourceXSubsampling, int sourceYSubsampling,
        int startX, int startY,
        int countX, int countY,
        int stepX, int stepY) {
        // destX =
        // destOffset.x + (srcX-sourceRegion.x)/sourceXSubsampling, and
        // destY =
        // destOffset.y + (srcY-sourceRegion.y)/sourceYSubsampling.
        int[] dstInfo = new int[6];
        // Slots 0, 2 and 4 receive the first index, span and spacing for X; the Y call fills slots
        // 1, 3 and 5.
        computeUpdatedPixels(sourceRegion.x,
                             sourceRegion.width,
                             destinationOffset.x,
                             minDestX, maxDestX,
                             sourceXSubsampling,
                             startX,
                             countX,
                             stepX,
                             dstInfo,
                             0);
        computeUpdatedPixels(sourceRegion.y,
                             sourceRegion.height,
                             destinationOffset.y,
                             minDestY, maxDestY,
                             sourceYSubsampling,
                             startY,
                             countY,
                             stepY,
                             dstInfo,
                             1);
        return dstInfo;
    }
    
    /**
     * Reads big-endian groups of seven bits and continues while a byte's high bit is set, so 0x81
     * 0x00 gives 128; with more than five bytes, the earliest bits shift out of the int.
     */
    public static int readMultiByteInteger(ImageInputStream iis)
        throws IOException {
        int b = iis.readByte();
        int value = b & 0x7f;
        while ((b & 0x80) == 0x80) {
            value <<= 7;
            b = iis.readByte();
            value |= b & 0x7f;
        }
        return value;
    }
}
