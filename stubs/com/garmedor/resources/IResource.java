// Stand-in for the host application's resource interface: where an input comes from.
package com.garmedor.resources;

/**
 * A resource that an input document is read from.
 */
public interface IResource {

    /**
     * Returns the location: a plain absolute path for a local file, otherwise a URI with a scheme.
     */
    String getUri();

    /**
     * Returns the content of the resource.
     */
    IResourceFile file();

    /**
     * Returns the time of the last modification in epoch milliseconds, or 0 if unknown.
     */
    long getLastModifiedTime();

    /**
     * Returns the size in bytes, or -1 if unknown.
     */
    long getSize();
}
