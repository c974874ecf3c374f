// Stand-in for the maker's utility library (com.deltopia): several independent streams over one source stream.
package com.deltopia.io;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Lets a source stream that may not seek be read several times, also concurrently. The source is
 * copied into a temporary file as far as the streams have read it, and every stream from
 * {@link #createStream()} reads the whole content from byte 0 through that file.
 */
public class CachedInputStreamSynchronizer implements Closeable {

    private static final int CHUNK = 64 * 1024;

    private final TempFileBoss boss;
    private final File cacheFile;
    private final RandomAccessFile cache;
    private final InputStream source;
    private final long limit;
    private final byte[] buffer = new byte[CHUNK];

    /** Number of bytes copied into the cache file; written only while holding this. */
    private volatile long cached = 0;
    private boolean endOfSource = false;
    private boolean closed = false;

    /**
     * Takes over the source after the cache file is set up; if this throws, the source is left
     * open and untouched.
     * @param limit the largest source size accepted, or a negative value for no limit
     */
    public CachedInputStreamSynchronizer(InputStream source, TempFileBoss boss, int limit)
            throws IOException {
        if (source == null) {
            throw new NullPointerException("source");
        }
        final File file = boss.createTempFile("stream", ".cache");
        try {
            this.cache = new RandomAccessFile(file, "rw");
        } catch (IOException e) {
            boss.release(file);
            throw e;
        }
        this.boss = boss;
        this.cacheFile = file;
        this.source = source;
        this.limit = limit;
    }

    /**
     * Returns a new stream over the whole content, starting at byte 0. Closing it does not affect
     * other streams.
     */
    public InputStream createStream() throws IOException {
        synchronized (this) {
            if (closed) {
                throw new IOException("Synchronizer is closed");
            }
            return new CachedStream(new RandomAccessFile(cacheFile, "r"));
        }
    }

    /**
     * Closes the source and releases the cache file. Streams already handed out can still read
     * what has been cached. Closing twice is harmless.
     */
    @Override
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            source.close();
        } finally {
            try {
                cache.close();
            } finally {
                boss.release(cacheFile);
            }
        }
    }

    /**
     * Copies the source into the cache until it holds more than {@code position} bytes or the
     * source ends.
     * @return the number of bytes cached
     */
    private long fill(long position) throws IOException {
        final long length = cached;
        // Bytes already cached are read without waiting for a thread that is reading the source.
        return length > position ? length : fillLocked(position);
    }

    private synchronized long fillLocked(long position) throws IOException {
        while (cached <= position && !endOfSource) {
            if (closed) {
                throw new IOException("Synchronizer is closed");
            }
            final int read = source.read(buffer);
            if (read < 0) {
                endOfSource = true;
            } else if (read > 0) {
                if (limit >= 0 && cached + read > limit) {
                    throw new IOException("Source is larger than the limit of " + limit + " bytes");
                }
                cache.seek(cached);
                cache.write(buffer, 0, read);
                cached += read;
            }
        }
        return cached;
    }

    /**
     * A stream with its own file handle and position on the cache file.
     */
    private final class CachedStream extends InputStream {

        private final RandomAccessFile file;
        private long position = 0;
        private boolean streamClosed = false;

        CachedStream(RandomAccessFile file) {
            this.file = file;
        }

        @Override
        public int read() throws IOException {
            final byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (streamClosed) {
                throw new IOException("Stream is closed");
            }
            if (off < 0 || len < 0 || len > b.length - off) {
                throw new IndexOutOfBoundsException();
            }
            if (len == 0) {
                return 0;
            }
            final long length = fill(position);
            if (length <= position) {
                return -1;
            }
            final int count = (int) Math.min(len, length - position);
            file.seek(position);
            file.readFully(b, off, count);
            position += count;
            return count;
        }

        @Override
        public int available() throws IOException {
            if (streamClosed) {
                throw new IOException("Stream is closed");
            }
            return (int) Math.min(Integer.MAX_VALUE, Math.max(0, cached - position));
        }

        @Override
        public void close() throws IOException {
            if (!streamClosed) {
                streamClosed = true;
                file.close();
            }
        }
    }
}
