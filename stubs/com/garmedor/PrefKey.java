// Stand-in for the host application's preference keys (only the ones of the image plug-in).
package com.garmedor;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Preference keys; {@link #toString()} is the key in the store.
 */
public enum PrefKey {
    /** Boolean: the Actions section of the image dashboard is expanded. */
    I_EXPAND_ACTIONS(Boolean.TRUE),
    /** Boolean: the Info section of the image dashboard is expanded. */
    I_EXPAND_INFO(Boolean.TRUE),
    /** Boolean (written as the string "true"/"false"): the panner is shown. */
    I_SHOW_PANNER(Boolean.TRUE),
    /** Int: the index of the selected kind of pixels to show. */
    I_SHOW_COMBO_SEL(Integer.valueOf(0)),
    /** Boolean: the panner is shown in one pane only. */
    I_SHOW_SINGLE_PANNER(Boolean.FALSE);

    private final Object defaultValue;

    PrefKey(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Sets the default of every key in a store.
     */
    public static void initDefaults(IPreferenceStore store) {
        for (PrefKey key : values()) {
            if (key.defaultValue instanceof Boolean) {
                store.setDefault(key.toString(), ((Boolean) key.defaultValue).booleanValue());
            } else {
                store.setDefault(key.toString(), ((Integer) key.defaultValue).intValue());
            }
        }
    }
}
