// Stand-in for the host application's base dashboard: the centre panel of a diff view that follows
// the comparison's preferences.
package com.garmedor.ui;

import com.deltopia.interfaces.IMvcController;
import com.deltopia.interfaces.IMvcModel;
import com.garmedor.interfaces.IDiffDoc;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.widgets.Composite;

/**
 * Base of the dashboard. Once connected it listens on the preferences of the model and passes each
 * change to {@link #prefChanged(IPreferenceStore, String)}; a change it handles relayouts it.
 */
public class DashboardCenter extends Composite {
	private final DiffView view;
	private IPreferenceStore store;
	private final IPropertyChangeListener prefListener = event -> {
		if (!isDisposed() && prefChanged(store, event.getProperty())) {
			layout(true, true);
		}
	};

	public DashboardCenter(Composite parent, int style, DiffView view) {
		super(parent, style);
		this.view = view;
	}

	protected DiffView deltaView() {
		return view;
	}

	/**
	 * Connects to a model, an {@link IDiffDoc}, and listens on its preferences; connecting again
	 * replaces the earlier connection. It calls no hook.
	 */
	public void connect(IMvcModel model, IMvcController controller) {
		removeListener();
		store = ((IDiffDoc) model).preferences();
		store.addPropertyChangeListener(prefListener);
	}

	/**
	 * Stops listening on the preferences; does nothing if not connected.
	 */
	public void disconnect() {
		removeListener();
	}

	private void removeListener() {
		if (store != null) {
			store.removePropertyChangeListener(prefListener);
			store = null;
		}
	}

	/**
	 * Handles a changed preference.
	 * @return true if the change was handled and the dashboard has to be laid out again
	 */
	protected boolean prefChanged(IPreferenceStore store, String key) {
		return false;
	}
}
