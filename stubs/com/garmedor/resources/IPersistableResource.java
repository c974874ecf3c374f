// Stand-in for the host application's persistable resource: a resource whose content can be read
// again as a stream.
package com.garmedor.resources;

/**
 * A resource whose content can be read as a stream through {@link #file()}.
 */
public interface IPersistableResource extends IResource {
}
