/*
 * Lists the kinds of pixel difference a comparison can show, each carrying a display name from
 * Msg. toString and toDisplayName both return that name, and fromDisplayName maps it back to the
 * constant. A static block builds two fixed, read-only sets of the kinds offered for three-way and
 * two-way comparisons.
 */
package com.garmedor.image.internal.common.operation;

import com.garmedor.image.internal.Msg;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public enum ImageDeltaKind {
    ALL(Msg.ImageDeltaKind_all),
    CONFLICT(Msg.ImageDeltaKind_conflict),
    CHANGED(Msg.ImageDeltaKind_changed),
    SAME(Msg.ImageDeltaKind_same);

    private static final Set<ImageDeltaKind> THREE_WAY_TYPES;
    private static final Set<ImageDeltaKind> TWO_WAY_TYPES;
    
    static {
        // Insertion order fixes iteration order as ALL, CHANGED, CONFLICT, SAME, which differs
        // from the declaration order.
        final Set<ImageDeltaKind> types = new LinkedHashSet<ImageDeltaKind>(4);
        types.add(ImageDeltaKind.ALL);
        types.add(ImageDeltaKind.CHANGED);
        types.add(ImageDeltaKind.CONFLICT);
        types.add(ImageDeltaKind.SAME);
        THREE_WAY_TYPES = Collections.unmodifiableSet(types);
        // The set is copied before CONFLICT is removed, so THREE_WAY_TYPES keeps all four kinds
        // and the two-way set holds ALL, CHANGED and SAME.
        final Set<ImageDeltaKind> types2 = new LinkedHashSet<ImageDeltaKind>(types);
        types2.remove(ImageDeltaKind.CONFLICT);
        TWO_WAY_TYPES = Collections.unmodifiableSet(types2);
    }

    /**
     * Finds image difference kind by its display name.
     *
     * @param name display name
     * @return image difference kind with provided name, never null
     * @throws IllegalArgumentException if no difference kind was found
     */
    public static ImageDeltaKind fromDisplayName(String name) throws IllegalArgumentException {
        // Scans the constants in declaration order for an exact, case-sensitive match; a null name
        // matches none and ends in the exception.
        for (ImageDeltaKind type : ImageDeltaKind.values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown difference type: " + name);
    }
    
    /**
     * Returns the shared unmodifiable sets, so callers cannot add or remove kinds.
     */
    public static Set<ImageDeltaKind> types(final boolean threeWay) {
        return threeWay ? THREE_WAY_TYPES : TWO_WAY_TYPES;
    }
    
    private final String name;

    private ImageDeltaKind(final String name) {
        this.name = name;
    }

    public String toDisplayName() {
        return this.name;
    }
    
    @Override
    public String toString() {
        return this.name;
    }
}
