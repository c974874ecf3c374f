// Stand-in for the host application's base status-line group, which shows a diff's summary.
package com.garmedor.ui;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;

/**
 * A group of summary panels in the status line of the action bars. The controller calls
 * {@link #addSummaryPanels()} once after construction.
 */
public abstract class SummaryStatusLineGroup {
	private final IActionBars actionBars;

	/**
	 * @param shell the shell the status line belongs to
	 */
	public SummaryStatusLineGroup(Shell shell, IActionBars actionBars) {
		this.actionBars = actionBars;
	}

	public IActionBars actionBars() {
		return actionBars;
	}

	/**
	 * Adds the panels to the status line.
	 */
	protected abstract void addSummaryPanels();

	/**
	 * Shows the summary of a provider.
	 */
	public abstract void updateSummary(IDiffSummaryProvider provider, IAction actionConfig, boolean synchronizeSelected);
}
