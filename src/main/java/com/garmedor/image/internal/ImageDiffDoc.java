/*
 * Builds an image comparison document on top of an ImageDifferencer: construction loads each
 * role's input document into the differencer, and descriptor and provider requests are forwarded
 * to it by role. An input that fails to load is recorded as an error in that role's URI info
 * rather than aborting construction. Disposal releases the differencer first, then the base
 * document.
 */
package com.garmedor.image.internal;

import com.garmedor.DiffDoc;
import com.garmedor.DocType;
import com.garmedor.Relation;
import com.garmedor.UriInfo;
import com.garmedor.image.internal.common.operation.ImageDeltaKind;
import com.garmedor.script.Role;

import java.io.IOException;

/**
 * Represents image DiffDoc
 */
public class ImageDiffDoc extends DiffDoc {


    private final ImageDifferencer differencer;


    public ImageDiffDoc(DiffDoc.Builder builder) {
        super(builder);
        differencer = new ImageDifferencer();
        // Must follow the differencer assignment, since loading the inputs feeds it.
        updateContent();
    }

    @Override
    public void dispose() {
        try {
            differencer.dispose();
        } finally {
            super.dispose();
        }
    }

    /**
     * Returns the type of the input documents.
     */
    public DocType docType() {
        return DocType.IMAGE;
    }




    /**
     * Gets the image descriptor of an input role.
     */
    public ImageInfo getImageDescriptor(Role role) {
        return differencer.getDescriptor(role);
    }

    /**
     * Gets an image provider for an image input.
     */
    public IImageProvider getProvider(Role role, ImageDeltaKind kind) {
        return differencer.provider(role, kind);
    }

    private void updateContent() {

        for (Role role : Relation.roles(isThreeWay())) {
            ImageDoc doc = (ImageDoc)doc(0, role);
            try {
                differencer.setupSource(role, doc);
            } catch (IOException ex) {
                updateUriInfo(role, UriInfo.Field.ERROR, ex);
            }
        }
    }

}
