// Stand-in for the host application's relation of the roles in a comparison.
package com.garmedor;

import com.garmedor.script.Role;

import java.util.EnumSet;
import java.util.Set;

/**
 * The roles taking part in a two-way or three-way comparison.
 */
public final class Relation {

    private Relation() {
    }

    /**
     * Returns a new set of the roles of a comparison, in enum order: REF and ONE, plus TWO for a
     * three-way comparison.
     */
    public static Set<Role> roles(boolean threeWay) {
        return threeWay ? EnumSet.allOf(Role.class) : EnumSet.of(Role.REF, Role.ONE);
    }

    /**
     * Returns a new set of the roles of a comparison other than the given one.
     */
    public static Set<Role> others(Role role, boolean threeWay) {
        Set<Role> others = roles(threeWay);
        others.remove(role);
        return others;
    }
}
