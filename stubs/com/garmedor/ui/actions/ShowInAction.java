// Stand-in for the host application's "Show In" action: the host's show-in targets are not
// available, so running it does nothing.
package com.garmedor.ui.actions;

import com.garmedor.ui.DiffView;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.action.Action;

/**
 * The "Show In" action of a diff view, found by its id "showIn".
 */
public class ShowInAction extends Action {
	public static final String ID = "showIn";

	/**
	 * @param bundle the bundle with the label under "showIn.label"
	 */
	public ShowInAction(DiffView view, ResourceBundle bundle) {
		super(label(bundle));
		setId(ID);
	}

	private static String label(ResourceBundle bundle) {
		try {
			return bundle.getString(ID + ".label");
		} catch (MissingResourceException ex) {
			return "Show In";
		}
	}
}
