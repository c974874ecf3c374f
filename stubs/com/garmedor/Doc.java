// Stand-in for the host application's base input document.
package com.garmedor;

import com.deltopia.io.ContentType;
import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;

/**
 * Base of an input document: the resource of one role of a comparison.
 */
public abstract class Doc implements IDoc {

    private final Role role;
    private final IResource resource;

    /**
     * @param diffDoc the comparison the document belongs to
     * @param role the role of the input
     * @param resource the resource, null if the role has no input
     * @param type the content type, may be null
     */
    protected Doc(IDiffDoc diffDoc, Role role, IResource resource, ContentType type) {
        this.role = role;
        this.resource = resource;
    }

    @Override
    public IResource resource() {
        return resource;
    }

    @Override
    public Role role() {
        return role;
    }

    @Override
    public boolean hasResource() {
        return resource() != null;
    }

    /**
     * Releases what the document holds; the base holds nothing that needs it.
     */
    @Override
    public void dispose() {
    }
}
