/*
 * Builds the center panel of the image comparison dashboard: a grid that fills its parent and,
 * once connected to a model and controller, holds an actions panel above an info panel. Both
 * panels are created on connect, released in disconnect and dispose, and opened or closed by
 * preference changes.
 */
package com.garmedor.image.internal.ui;

import com.garmedor.PrefKey;
import com.garmedor.ui.DashboardCenter;
import com.deltopia.interfaces.IMvcController;
import com.deltopia.interfaces.IMvcModel;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Center dashboard panel of the image comparison. It holds an Expandable with
 * the tool bar actions and an Expandable panel that describes the differences
 * between two image files.
 */
public class ImageDashboardCenter extends DashboardCenter {

	private ImageActionsExpandable expActions;

	private ImageInfoExpandable expInfo;

	/**
	 * Read once when the panel is built and passed to both expandables, so they share the window's
	 * default orientation.
	 */
	private int orientation = Window.getDefaultOrientation();

	public ImageDashboardCenter(final Composite parent, final int style, final ImageDiffView view) {
		super(parent, style, view);
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		final GridLayout layout = new GridLayout();
		// Moves the usual margin to the top only: zeroing marginHeight drops the bottom margin,
		// and the stacked expandables are one pixel apart.
		layout.marginTop = layout.marginHeight;
		layout.marginHeight = 0;
		layout.verticalSpacing = 1;
		setLayout(layout);
	}

	public ImageActionsExpandable actionsExpandable() {
		return this.expActions;
	}

	@Override
	public void connect(final IMvcModel model, final IMvcController controller) {
		super.connect(model, controller);

		// The panels are created before they are connected. The create methods return early when a
		// panel already exists, so a repeated connect reuses the same panels and adds no second
		// set of widgets.
		createActionsExpandable();
		createInfoExpandable();
		this.expActions.connect(model, controller);
		this.expInfo.connect(model, controller);
	}

	public void createActionsExpandable() {
		if (this.expActions != null) {
			return;
		}

		this.expActions = new ImageActionsExpandable(this, this.orientation, deltaView());
	}

	public void createInfoExpandable() {
		if (this.expInfo != null) {
			return;
		}

		this.expInfo = new ImageInfoExpandable(this, this.orientation, deltaView());
	}

	@Override
	protected ImageDiffView deltaView() {
		return (ImageDiffView) super.deltaView();
	}

	@Override
	public void disconnect() {
		// Expects connect to have created both panels, and unhooks them before the base class.
		this.expActions.disconnect();
		this.expInfo.disconnect();
		super.disconnect();
	}

	@Override
	public void dispose() {
		// The finally block makes sure the base composite is disposed even if disconnecting or
		// disposing a panel throws.
		try {
			disconnect();
			if (this.expActions != null) {
				this.expActions.dispose();
				// Clearing the field lets a later create call build a new panel.
				this.expActions = null;
			}
			if (this.expInfo != null) {
				this.expInfo.dispose();
				this.expInfo = null;
			}
		} finally {
			super.dispose();
		}
	}

	@Override
	protected boolean prefChanged(final IPreferenceStore store, final String key) {
		// Returns true for the two expand keys handled here and passes any other key to the base
		// class, returning its answer. For example, key I_EXPAND_INFO with a stored true expands
		// the info panel.
		boolean result = true;
		if (key.equals(PrefKey.I_EXPAND_ACTIONS.toString())) {
			this.expActions.setExpanded(store.getBoolean(PrefKey.I_EXPAND_ACTIONS.toString()));
		} else if (key.equals(PrefKey.I_EXPAND_INFO.toString())) {
			this.expInfo.setExpanded(store.getBoolean(PrefKey.I_EXPAND_INFO.toString()));
		} else {
			result = super.prefChanged(store, key);
		}
		return result;
	}
}
