/*
 * A status-line group for image diffs that shows no summary. Both adding panels and every update
 * hide each item of the status line manager and force a full update. The provider, action and
 * selection flag are ignored.
 */
package com.garmedor.image.internal.ui;

import com.garmedor.ui.IDiffSummaryProvider;
import com.garmedor.ui.SummaryStatusLineGroup;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;

public class ImageSummaryStatusLineGroup extends SummaryStatusLineGroup {

	public ImageSummaryStatusLineGroup(Shell shell, IActionBars actionBars) {
		super(shell, actionBars);
	}

	protected void addSummaryPanels() {
		updateSummary(null, null, false);
	}

	@Override
	public String toString() {
		String name = actionBars().getClass().getSimpleName();
		// Identifies the group by its own hash and by the action bars' class name and hash.
		return new StringBuilder("Image (").append(hashCode()).append(") ") //$NON-NLS-1$ //$NON-NLS-2$
				.append(name).append(" (").append(actionBars().hashCode()).append(')').toString();
	}

	public void updateSummary(IDiffSummaryProvider provider, IAction actionConfig, boolean synchronizeSelected) {
		{
			IStatusLineManager manager = actionBars().getStatusLineManager();
			for (IContributionItem item : manager.getItems()) {
				item.setVisible(false);
			}
			manager.update(true);
		}
	}
}
