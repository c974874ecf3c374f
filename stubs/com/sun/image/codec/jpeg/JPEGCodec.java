// Stand-in for the old Sun JPEG codec (com.sun.image.codec.jpeg): creates decoders that ignore embedded ICC profiles.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Creates JPEG decoders. A decoder reads the whole stream, drops the APP2 "ICC_PROFILE" segments
 * (so a broken profile cannot stop decoding; colors are taken as the reader's default) and
 * decodes with the first Image I/O JPEG reader that succeeds.
 */
public class JPEGCodec {
    private static final byte[] ICC_ID = "ICC_PROFILE\0".getBytes(StandardCharsets.US_ASCII);

    private JPEGCodec() {
    }

    /** A decoder of the stream; the caller closes the stream. */
    public static JPEGImageDecoder createJPEGDecoder(InputStream source) {
        // The JDK codec also has encoder factories, default parameter factories and a decoder
        // factory taking a JPEGDecodeParam; this stub offers only this one.
        return () -> decode(withoutIccProfiles(source.readAllBytes()));
    }

    private static BufferedImage decode(byte[] jpeg) throws IOException {
        IOException failure = null;
        for (Iterator<ImageReader> it = ImageIO.getImageReadersByFormatName("jpeg"); it.hasNext();) {
            final ImageReader reader = it.next();
            try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(jpeg))) {
                reader.setInput(in, true, true);
                return reader.read(0);
            }
            catch (IOException | RuntimeException e) {
                failure = e instanceof IOException ? (IOException) e : new IIOException(e.toString(), e);
            }
            finally {
                reader.dispose();
            }
        }
        throw failure != null ? failure : new IIOException("No JPEG reader");
    }

    /** The JPEG without its APP2 ICC_PROFILE segments; other data is copied unchanged. */
    private static byte[] withoutIccProfiles(byte[] b) {
        if (b.length < 4 || (b[0] & 0xff) != 0xff || (b[1] & 0xff) != 0xd8) {
            return b;
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream(b.length);
        out.write(b, 0, 2);
        int pos = 2;
        while (pos + 4 <= b.length && (b[pos] & 0xff) == 0xff) {
            final int marker = b[pos + 1] & 0xff;
            if (marker == 0xff) {
                // fill byte
                out.write(0xff);
                pos++;
                continue;
            }
            if (marker == 0xda || marker == 0xd9) {
                // start of scan or end of image: the rest is copied as is
                break;
            }
            if (marker == 0x01 || (marker >= 0xd0 && marker <= 0xd7)) {
                out.write(b, pos, 2);
                pos += 2;
                continue;
            }
            final int length = ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
            if (length < 2 || pos + 2 + length > b.length) {
                break;
            }
            if (!(marker == 0xe2 && isIcc(b, pos + 4, length - 2))) {
                out.write(b, pos, 2 + length);
            }
            pos += 2 + length;
        }
        out.write(b, pos, b.length - pos);
        return out.toByteArray();
    }

    private static boolean isIcc(byte[] b, int start, int length) {
        if (length < ICC_ID.length) {
            return false;
        }
        for (int i = 0; i < ICC_ID.length; i++) {
            if (b[start + i] != ICC_ID[i]) {
                return false;
            }
        }
        return true;
    }
}
