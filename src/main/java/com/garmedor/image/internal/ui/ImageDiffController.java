/*
 * Controls the image diff view. It supplies image-specific summary status panels, adds a Show In
 * action to the base actions, and puts one shared context menu on the scrollable control of each
 * role's content area.
 */
package com.garmedor.image.internal.ui;

import com.garmedor.script.Role;
import com.garmedor.ui.DiffController;
import com.garmedor.ui.SummaryStatusLineGroup;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.actions.ShowInAction;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

public class ImageDiffController extends DiffController {

	protected SummaryStatusLineGroup createSummaryPanels() {
		return new ImageSummaryStatusLineGroup(window().getShell(), getActionBars());
	}

	protected void fillContextMenu(final IMenuManager manager) {
		manager.add(new Separator());
		// A separator divides the showIn entries from any items already in the menu.
		addMenu(manager, "showIn");
	}

	public void installContextMenu() {
		// Create menu manager
		final MenuManager menuMgr = new MenuManager("#ImageMenu"); //$NON-NLS-1$
		// The menu is emptied before each showing and refilled by fillContextMenu, so its items
		// are rebuilt every time it opens.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(final IMenuManager manager) {
				fillContextMenu(manager);
			}
		});

		// Create context menu
		final ImageDiffView view = view();
		// One menu manager creates a separate menu for each control, one for every Role value.
		for (final Role role : Role.values()) {
			final Control control = view.contentArea(role).scrollable();
			final Menu menu = menuMgr.createContextMenu(control);
			control.setMenu(menu);
		}
	}

	@Override
	protected void makeActions() {
		super.makeActions();
		final ImageDiffView view = view();
		// The base actions are made first, then the Show In action is added for this view.
		addAction(new ShowInAction(view, UIMsg.constructedKeyBundle()));
	}

	@Override
	public ImageDiffView view() {
		return (ImageDiffView) super.view();
	}

}
