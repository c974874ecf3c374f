// Stand-in for the Randelshofer media I/O library (ch.randelshofer.media.io): an InputStream reading from an ImageInputStream.
package ch.randelshofer.media.io;

import java.io.IOException;
import java.io.InputStream;

import javax.imageio.stream.ImageInputStream;

/**
 * Reads, skips and closes through the wrapped {@link ImageInputStream}.
 */
public class ImageInputStreamAdapter extends InputStream {
    private final ImageInputStream iis;

    public ImageInputStreamAdapter(ImageInputStream iis) {
        if (iis == null) {
            throw new NullPointerException("iis");
        }
        this.iis = iis;
    }

    @Override
    public int read() throws IOException {
        return iis.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return iis.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return n <= 0 ? 0 : iis.skipBytes(n);
    }

    @Override
    public void close() throws IOException {
        iis.close();
    }
}
