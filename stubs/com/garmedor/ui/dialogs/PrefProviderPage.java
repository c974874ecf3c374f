// Stand-in for the host application's base preference page, which works on the application's
// preference store.
package com.garmedor.ui.dialogs;

import com.garmedor.App;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;

/**
 * Base of the preference pages that plug-ins provide.
 */
public abstract class PrefProviderPage extends PreferencePage {

	public PrefProviderPage() {
	}

	/**
	 * Returns the application's preference store.
	 */
	@Override
	protected IPreferenceStore doGetPreferenceStore() {
		return App.instance().preferences();
	}

	/**
	 * Indicates if the page edits only the preferences of the current session, which are not saved;
	 * the pages here edit the application's.
	 */
	protected boolean isSessionPage() {
		return false;
	}
}
