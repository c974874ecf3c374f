// Stand-in for the host application's delta model: only the kind of a difference.
package com.garmedor.script;

/**
 * A difference between the inputs.
 */
public interface Delta {

    /**
     * Kind of a difference.
     */
    enum Kind {
        CHANGED
    }
}
