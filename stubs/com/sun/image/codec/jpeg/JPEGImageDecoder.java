// Stand-in for the old Sun JPEG codec (com.sun.image.codec.jpeg): a decoder of a whole JPEG stream.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Decodes a JPEG stream.
 */
public interface JPEGImageDecoder {
    /**
     * The JDK interface also declares decodeAsRaster and decode-parameter accessors.
     */
    BufferedImage decodeAsBufferedImage() throws IOException;
}
