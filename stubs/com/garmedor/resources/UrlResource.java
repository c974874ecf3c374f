// Stand-in for the host application's resource for URIs with a scheme (file:, jar:, http: ...),
// read through java.net.URL.
package com.garmedor.resources;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A resource addressed by a URI with a scheme; its content is read as a stream.
 */
public final class UrlResource implements IPersistableResource {

    private final String uri;

    public UrlResource(String uri) {
        this.uri = uri;
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public IResourceFile file() {
        return buffered -> {
            InputStream in = new URL(uri).openStream();
            return buffered ? new BufferedInputStream(in) : in;
        };
    }

    @Override
    public long getLastModifiedTime() {
        return header(false);
    }

    @Override
    public long getSize() {
        return header(true);
    }

    /**
     * Reads the size or the modification time from a connection, closing its stream afterwards.
     */
    private long header(boolean size) {
        try {
            URLConnection connection = new URL(uri).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return size ? connection.getContentLengthLong() : connection.getLastModified();
            }
        } catch (IOException ex) {
            return size ? -1 : 0;
        }
    }

    @Override
    public String toString() {
        return uri;
    }
}
