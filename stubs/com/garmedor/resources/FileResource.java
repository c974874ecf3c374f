// Stand-in for the host application's local file resource.
package com.garmedor.resources;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * A local file; its URI is the plain absolute path.
 */
public final class FileResource implements IResource {

    private final File file;

    public FileResource(File file) {
        this.file = file.getAbsoluteFile();
    }

    @Override
    public String getUri() {
        return file.getPath();
    }

    @Override
    public IResourceFile file() {
        return buffered -> {
            InputStream in = new FileInputStream(file);
            return buffered ? new BufferedInputStream(in) : in;
        };
    }

    @Override
    public long getLastModifiedTime() {
        return file.lastModified();
    }

    @Override
    public long getSize() {
        return file.exists() ? file.length() : -1;
    }

    @Override
    public String toString() {
        return getUri();
    }
}
