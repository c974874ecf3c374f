/*
 * Plugs image handling into the document framework by creating an ImageDiffDoc from a builder and
 * an ImageDoc for each role's resource and content type, and identifies itself by a fixed id
 * string.
 */
package com.garmedor.image.internal;

import com.garmedor.DiffDoc;
import com.garmedor.DocFactory;
import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.deltopia.io.ContentType;

/**
 * DiffDoc factory for images.
 */
public final class ImageDocFactory extends DocFactory {
    public ImageDocFactory() {
    }

    @Override
    public ImageDiffDoc createDiffDoc(DiffDoc.Builder builder) {
        return new ImageDiffDoc(builder);
    }

    public IDoc createDoc(IDiffDoc element, Role role, IResource resource, ContentType ctype) {
        return new ImageDoc(element, role, resource, ctype);
    }

    public String id() {
        return "com.garmedor.image.imageDocFactory";
    }
}
