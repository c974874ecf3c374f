// Stand-in for the host application's base diff controller: actions, status line and context menu
// of a diff view.
package com.garmedor.ui;

import com.deltopia.interfaces.IMvcController;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.ui.IActionBars;

/**
 * Base of a diff controller. {@link #init(DiffView, IShellProvider, IActionBars)} wires it to a
 * view whose content areas exist.
 */
public abstract class DiffController implements IMvcController {
	private final Map<String, IAction> actions = new LinkedHashMap<>();
	private DiffView view;
	private IShellProvider window;
	private IActionBars actionBars;

	public DiffController() {
	}

	/**
	 * Stores the view, window and action bars, then makes the actions, the summary panels and the
	 * context menu, in this order.
	 */
	public void init(DiffView view, IShellProvider window, IActionBars actionBars) {
		this.view = view;
		this.window = window;
		this.actionBars = actionBars;
		makeActions();
		SummaryStatusLineGroup summary = createSummaryPanels();
		if (summary != null) {
			summary.addSummaryPanels();
		}
		installContextMenu();
	}

	public DiffView view() {
		return view;
	}

	public IShellProvider window() {
		return window;
	}

	public IActionBars getActionBars() {
		return actionBars;
	}

	/**
	 * Keeps an action under its id.
	 */
	public void addAction(IAction action) {
		actions.put(action.getId(), action);
	}

	/**
	 * Adds the action kept under an id to a menu; does nothing if there is none.
	 */
	protected void addMenu(IMenuManager menu, String id) {
		IAction action = actions.get(id);
		if (action != null) {
			menu.add(action);
		}
	}

	/**
	 * Makes the actions and keeps them with {@link #addAction(IAction)}; the base has none.
	 */
	protected void makeActions() {
	}

	/**
	 * Makes the summary panels of the status line; the base has none.
	 */
	protected SummaryStatusLineGroup createSummaryPanels() {
		return null;
	}

	/**
	 * Fills the context menu before it shows; the base adds nothing.
	 */
	protected void fillContextMenu(IMenuManager menu) {
	}

	/**
	 * Installs the context menu on the view; the base has none.
	 */
	public void installContextMenu() {
	}
}
