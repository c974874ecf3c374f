// Stand-in for the host application's document factory, which a plug-in provides per document type.
package com.garmedor;

import com.deltopia.io.ContentType;
import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;

/**
 * Makes the comparison document and its input documents for one document type.
 */
public abstract class DocFactory {

    public DocFactory() {
    }

    /**
     * Makes the comparison document; called by {@link DiffDoc.Builder#build()}.
     */
    public abstract DiffDoc createDiffDoc(DiffDoc.Builder builder);

    /**
     * Makes the input document of a role; called by the DiffDoc constructor for every role.
     * @param resource the resource, null if the role has no input
     */
    public abstract IDoc createDoc(IDiffDoc diffDoc, Role role, IResource resource, ContentType type);

    /**
     * Returns the id of the factory.
     */
    public abstract String id();
}
