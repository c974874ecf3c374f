// Stand-in for the host application's comparison document: holds one input document per role.
package com.garmedor;

import com.deltopia.interfaces.IMvcModel;
import com.deltopia.io.ContentType;
import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * A comparison of two or three inputs. It has an input document and a URI info for every role;
 * the document of a role without input has no resource.
 */
public abstract class DiffDoc implements IDiffDoc, IMvcModel {

    private final boolean threeWay;
    private final IPreferenceStore preferences;
    private final Map<Role, IDoc> docs = new EnumMap<>(Role.class);
    private final Map<Role, UriInfo> uriInfos = new EnumMap<>(Role.class);

    /**
     * Makes the input document of every role through the builder's factory.
     */
    protected DiffDoc(Builder builder) {
        threeWay = builder.isThreeWay();
        preferences = builder.preferences();
        for (Role role : Role.values()) {
            docs.put(role, builder.factory().createDoc(this, role, builder.resource(role), builder.contentType(role)));
            uriInfos.put(role, new UriInfo());
        }
    }

    @Override
    public boolean isThreeWay() {
        return threeWay;
    }

    @Override
    public IDoc doc(int index, Role role) {
        if (index != 0) {
            throw new IndexOutOfBoundsException("Only document index 0 exists: " + index);
        }
        return docs.get(role);
    }

    @Override
    public IPreferenceStore preferences() {
        return preferences;
    }

    /**
     * Returns the URI info of a role.
     */
    public UriInfo uriInfo(Role role) {
        return uriInfos.get(role);
    }

    /**
     * Sets a field of the URI info of a role.
     */
    public void updateUriInfo(Role role, UriInfo.Field field, Object value) {
        uriInfos.get(role).set(field, value);
    }

    /**
     * Disposes the input documents.
     */
    public void dispose() {
        for (IDoc doc : docs.values()) {
            doc.dispose();
        }
    }

    /**
     * Returns the type of the input documents.
     */
    public abstract DocType docType();

    /**
     * Collects what a comparison is made of and makes it through its factory.
     */
    public static class Builder {
        private final DocFactory factory;
        private final Map<Role, IResource> resources = new EnumMap<>(Role.class);
        private final Map<Role, ContentType> contentTypes = new EnumMap<>(Role.class);
        private boolean threeWay;
        private IPreferenceStore preferences;

        public Builder(DocFactory factory) {
            this.factory = factory;
        }

        public Builder threeWay(boolean threeWay) {
            this.threeWay = threeWay;
            return this;
        }

        public Builder resource(Role role, IResource resource) {
            resources.put(role, resource);
            return this;
        }

        public Builder contentType(Role role, ContentType type) {
            contentTypes.put(role, type);
            return this;
        }

        public Builder preferences(IPreferenceStore store) {
            this.preferences = store;
            return this;
        }

        public DocFactory factory() {
            return factory;
        }

        public boolean isThreeWay() {
            return threeWay;
        }

        /**
         * Returns the resource of a role, or null if the role has no input.
         */
        public IResource resource(Role role) {
            return resources.get(role);
        }

        public ContentType contentType(Role role) {
            return contentTypes.get(role);
        }

        /**
         * Returns the preference store set, or else the application's.
         */
        public IPreferenceStore preferences() {
            return preferences != null ? preferences : App.instance().preferences();
        }

        public DiffDoc build() {
            return factory.createDiffDoc(this);
        }
    }
}
