// Stand-in for the host application's comparison roles: the inputs of a diff, in pane order.
package com.garmedor.script;

/**
 * Role of an input in a comparison. REF is the reference (or base), ONE the other side and TWO
 * the third input of a three-way diff.
 */
public enum Role {
    REF, ONE, TWO;

    /**
     * Returns the number of roles.
     */
    public static int count() {
        return values().length;
    }
}
