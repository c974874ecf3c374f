// Stand-in for the host application's base expandable: a titled dashboard section that folds and
// unfolds and keeps that state in a preference.
package com.garmedor.ui;

import com.deltopia.interfaces.IMvcController;
import com.deltopia.interfaces.IMvcModel;
import com.garmedor.interfaces.IDiffDoc;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * A section with a header (toggle and title) and a body, {@link #client()}, that has a
 * GridLayout. Once connected, the expanded state is the boolean preference
 * {@link #expandPrefKey()}: a toggle writes it, and the dashboard's preference listener calls
 * {@link #setExpanded(boolean)}.
 */
public abstract class BaseExpandable extends Composite {
	private final Button toggle;
	private final Label title;
	private final Composite client;
	private IPreferenceStore store;
	private boolean expanded = true;

	/**
	 * @param view the view the section belongs to; subclasses keep it
	 */
	public BaseExpandable(Composite parent, int style, DiffView view) {
		super(parent, style);
		setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);

		Composite header = new Composite(this, SWT.NONE);
		header.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout headerLayout = new GridLayout(2, false);
		headerLayout.marginWidth = 0;
		headerLayout.marginHeight = 0;
		header.setLayout(headerLayout);
		toggle = new Button(header, SWT.ARROW | SWT.DOWN | SWT.FLAT);
		title = new Label(header, SWT.NONE);
		title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Listener onToggle = e -> toggled();
		toggle.addListener(SWT.Selection, onToggle);
		title.addListener(SWT.MouseUp, onToggle);

		client = new Composite(this, SWT.NONE);
		client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		client.setLayout(new GridLayout());
	}

	/**
	 * Returns the body of the section; its layout is a GridLayout.
	 */
	public Composite client() {
		return client;
	}

	/**
	 * Sets the title.
	 */
	public void setText(String text) {
		title.setText(text);
	}

	/**
	 * Sets the font of the section and of its title.
	 */
	@Override
	public void setFont(Font font) {
		super.setFont(font);
		title.setFont(font);
	}

	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * Shows or hides the body and lays out the parent.
	 */
	public void setExpanded(boolean expand) {
		expanded = expand;
		toggle.setAlignment(expand ? SWT.DOWN : SWT.RIGHT);
		((GridData) client.getLayoutData()).exclude = !expand;
		client.setVisible(expand);
		getParent().layout(true, true);
	}

	/**
	 * Returns the key of the boolean preference holding the expanded state.
	 */
	protected abstract String expandPrefKey();

	/**
	 * Connects to a model, an {@link IDiffDoc}, and takes the expanded state from its preferences.
	 */
	public void connect(IMvcModel model, IMvcController controller) {
		store = ((IDiffDoc) model).preferences();
		setExpanded(store.getBoolean(expandPrefKey()));
	}

	/**
	 * Disconnects from the model; does nothing if not connected.
	 */
	public void disconnect() {
		store = null;
	}

	private void toggled() {
		boolean expand = !expanded;
		if (store != null) {
			store.setValue(expandPrefKey(), expand);
		}
		// Unless the preference listener has applied it already.
		if (expanded != expand) {
			setExpanded(expand);
		}
	}

	/**
	 * Indicates if the section puts separators between its control groups; the base does not.
	 */
	protected boolean showSeparators() {
		return false;
	}

	/**
	 * Adds a vertical separator to a composite.
	 */
	protected Control createCompositeSeparator(Composite parent, int style) {
		Label separator = new Label(parent, style | SWT.SEPARATOR | SWT.VERTICAL);
		separator.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, true));
		return separator;
	}
}
