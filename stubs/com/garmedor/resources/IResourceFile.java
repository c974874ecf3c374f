// Stand-in for the host application's resource content, returned by IResource.file().
package com.garmedor.resources;

import java.io.IOException;
import java.io.InputStream;

/**
 * The content of a resource.
 */
public interface IResourceFile {

    /**
     * Opens a new stream on the content; the caller closes it.
     * @param buffered true to get a buffered stream
     */
    InputStream createInputStream(boolean buffered) throws IOException;
}
