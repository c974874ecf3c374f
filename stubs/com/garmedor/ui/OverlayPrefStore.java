// Stand-in for the host application's overlay preference store (after Eclipse's
// OverlayPreferenceStore): a preference page edits a copy of some keys and writes them back on OK.
package com.garmedor.ui;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * An in-memory copy of the listed keys of a parent store. {@link #load()} copies values and
 * defaults from the parent, {@link #propagate()} writes the values back; between
 * {@link #start()} and {@link #stop()} changes of the parent are copied in.
 */
public class OverlayPrefStore extends PreferenceStore {

	/**
	 * Type of the value of a key.
	 */
	public enum TypeDescriptor {
		BOOLEAN, INT, STRING
	}

	public static final TypeDescriptor BOOLEAN = TypeDescriptor.BOOLEAN;
	public static final TypeDescriptor INT = TypeDescriptor.INT;
	public static final TypeDescriptor STRING = TypeDescriptor.STRING;

	/**
	 * A key of the overlay and the type of its value.
	 */
	public static class OverlayKey {
		final TypeDescriptor type;
		final String key;

		public OverlayKey(TypeDescriptor type, String key) {
			this.type = type;
			this.key = key;
		}
	}

	private final IPreferenceStore parent;
	private final OverlayKey[] keys;
	private final IPropertyChangeListener parentListener = this::parentChanged;

	public OverlayPrefStore(IPreferenceStore parent, OverlayKey[] keys) {
		this.parent = parent;
		this.keys = keys.clone();
	}

	/**
	 * Copies the defaults and values of the keys from the parent.
	 */
	@Override
	public void load() {
		for (OverlayKey key : keys) {
			copyDefault(key, parent, this);
			copyValue(key, parent, this);
		}
	}

	/**
	 * Sets every key to the parent's default.
	 */
	public void loadDefaults() {
		for (OverlayKey key : keys) {
			copyDefault(key, parent, this);
			setToDefault(key.key);
		}
	}

	/**
	 * Writes the values of the keys to the parent, which notifies its listeners of the changes.
	 */
	public void propagate() {
		for (OverlayKey key : keys) {
			if (isDefault(key.key)) {
				if (!parent.isDefault(key.key)) {
					parent.setToDefault(key.key);
				}
			} else {
				copyValue(key, this, parent);
			}
		}
	}

	/**
	 * Starts copying changes of the parent into the overlay.
	 */
	public void start() {
		parent.addPropertyChangeListener(parentListener);
	}

	/**
	 * Stops copying changes of the parent.
	 */
	public void stop() {
		parent.removePropertyChangeListener(parentListener);
	}

	private void parentChanged(PropertyChangeEvent event) {
		for (OverlayKey key : keys) {
			if (key.key.equals(event.getProperty())) {
				copyValue(key, parent, this);
			}
		}
	}

	private static void copyValue(OverlayKey key, IPreferenceStore from, IPreferenceStore to) {
		switch (key.type) {
		case BOOLEAN:
			to.setValue(key.key, from.getBoolean(key.key));
			break;
		case INT:
			to.setValue(key.key, from.getInt(key.key));
			break;
		default:
			to.setValue(key.key, from.getString(key.key));
		}
	}

	private static void copyDefault(OverlayKey key, IPreferenceStore from, IPreferenceStore to) {
		switch (key.type) {
		case BOOLEAN:
			to.setDefault(key.key, from.getDefaultBoolean(key.key));
			break;
		case INT:
			to.setDefault(key.key, from.getDefaultInt(key.key));
			break;
		default:
			to.setDefault(key.key, from.getDefaultString(key.key));
		}
	}
}
