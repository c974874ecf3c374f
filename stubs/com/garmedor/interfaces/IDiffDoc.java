// Stand-in for the host application's comparison document interface.
package com.garmedor.interfaces;

import com.garmedor.script.Role;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * A comparison of two or three input documents.
 */
public interface IDiffDoc {

    /**
     * Indicates if the comparison has three inputs.
     */
    boolean isThreeWay();

    /**
     * Returns the input document of a role; only index 0 exists.
     */
    IDoc doc(int index, Role role);

    /**
     * Returns the preference store of the comparison.
     */
    IPreferenceStore preferences();
}
