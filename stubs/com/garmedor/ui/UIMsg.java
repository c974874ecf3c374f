// Stand-in for the host application's UI messages.
package com.garmedor.ui;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * Messages of the host UI.
 */
public final class UIMsg {
	private static final ResourceBundle CONSTRUCTED_KEYS = new ListResourceBundle() {
		@Override
		protected Object[][] getContents() {
			return new Object[][] { { "showIn.label", "Show In" } };
		}
	};

	private UIMsg() {
	}

	/**
	 * Returns the bundle whose keys are made of an action id and a suffix such as ".label".
	 */
	public static ResourceBundle constructedKeyBundle() {
		return CONSTRUCTED_KEYS;
	}
}
