// Stand-in for the maker's utility library (com.deltopia): the content type of a resource.
package com.deltopia.io;

/**
 * A content type named by its id, such as {@code "image"}.
 */
public final class ContentType {

    private final String id;

    public ContentType(String id) {
        if (id == null) {
            throw new NullPointerException("id");
        }
        this.id = id;
    }

    public String id() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ContentType && id.equals(((ContentType) obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
