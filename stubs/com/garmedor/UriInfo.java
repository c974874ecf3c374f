// Stand-in for the host application's per-input URI information (here only the load error).
package com.garmedor;

import java.util.EnumMap;
import java.util.Map;

/**
 * Information about the URI of one input, such as the error met while loading it.
 */
public final class UriInfo {

    /**
     * The fields of a URI info.
     */
    public enum Field {
        /** The exception met while loading the input. */
        ERROR
    }

    private final Map<Field, Object> values = new EnumMap<>(Field.class);

    /**
     * Returns the value of a field, or null if it is not set.
     */
    public synchronized Object get(Field field) {
        return values.get(field);
    }

    synchronized void set(Field field, Object value) {
        values.put(field, value);
    }
}
