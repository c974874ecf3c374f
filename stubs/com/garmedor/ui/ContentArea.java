// Stand-in for the host application's base content area: the pane of one role in a diff view.
package com.garmedor.ui;

import com.garmedor.script.Role;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Scrollable;

/**
 * The pane of one role. The constructor calls no hook; a subclass makes its controls and then
 * calls {@link #postPopulate()}.
 */
public abstract class ContentArea extends Composite {
	private final DiffView view;
	private final Role role;

	protected ContentArea(Composite parent, int style, DiffView view, Role role) {
		super(parent, style);
		this.view = view;
		this.role = role;
	}

	/**
	 * Finishes the pane once its controls exist: the scrollable fills it, each resize lays it out
	 * and then calls {@link #sizeChanged()}, the help context is set and scrolling is synced.
	 */
	protected void postPopulate() {
		setLayout(new FillLayout());
		addListener(SWT.Resize, e -> {
			// Resize arrives before the composite lays out its children.
			layout(true);
			sizeChanged();
		});
		UIUtil.setHelpContextId(this, getHelpContextId());
		setupSyncedScroll(true);
	}

	public Role role() {
		return role;
	}

	protected DiffView deltaView() {
		return view;
	}

	/**
	 * Returns the help context id of the pane; the base has none.
	 */
	protected String getHelpContextId() {
		return null;
	}

	/**
	 * Returns the control showing the content.
	 */
	public abstract Scrollable scrollable();

	/**
	 * Repaints the content.
	 */
	public abstract void refresh();

	/**
	 * Called after each resize of the pane, once it has been laid out.
	 */
	public abstract void sizeChanged();

	/**
	 * Installs (true) or removes (false) the scroll synchronisation with the other panes.
	 */
	protected abstract void setupSyncedScroll(boolean setup);
}
