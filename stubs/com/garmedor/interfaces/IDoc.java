// Stand-in for the host application's document interface: one input of a comparison.
package com.garmedor.interfaces;

import com.garmedor.resources.IResource;
import com.garmedor.script.Role;

/**
 * One input document of a comparison.
 */
public interface IDoc {

    /**
     * Returns the resource of the input, or null if the role has none.
     */
    IResource resource();

    /**
     * Returns the role of the input.
     */
    Role role();

    /**
     * Indicates if the input has a resource.
     */
    boolean hasResource();

    /**
     * Releases what the document holds.
     */
    void dispose();
}
