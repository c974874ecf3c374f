// Stand-in for the host application's action bars (a workbench part's menu, tool bar and status
// line), used by the start App.main.
package com.garmedor.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Action bars outside a workbench: JFace managers without controls, and no services.
 */
public class SimpleActionBars implements IActionBars {
	private final IMenuManager menuManager = new MenuManager();
	private final IToolBarManager toolBarManager = new ToolBarManager();
	private final IStatusLineManager statusLineManager = new StatusLineManager();
	private final Map<String, IAction> globalHandlers = new HashMap<>();

	@Override
	public void clearGlobalActionHandlers() {
		globalHandlers.clear();
	}

	@Override
	public IAction getGlobalActionHandler(String actionId) {
		return globalHandlers.get(actionId);
	}

	@Override
	public IMenuManager getMenuManager() {
		return menuManager;
	}

	/**
	 * Returns null: there are no workbench services.
	 */
	@Override
	public IServiceLocator getServiceLocator() {
		return null;
	}

	@Override
	public IStatusLineManager getStatusLineManager() {
		return statusLineManager;
	}

	@Override
	public IToolBarManager getToolBarManager() {
		return toolBarManager;
	}

	@Override
	public void setGlobalActionHandler(String actionId, IAction handler) {
		globalHandlers.put(actionId, handler);
	}

	@Override
	public void updateActionBars() {
		menuManager.update(false);
		toolBarManager.update(false);
		statusLineManager.update(false);
	}
}
