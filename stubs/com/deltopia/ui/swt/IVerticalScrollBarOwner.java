// Stand-in for the maker's utility library (com.deltopia): a view owning a vertical scroll bar shared by its panes.
package com.deltopia.ui.swt;

import org.eclipse.swt.widgets.ScrollBar;

public interface IVerticalScrollBarOwner {

	/**
	 * Tells whether the shared vertical scroll bar is shown; the panes then leave their own
	 * vertical bars alone.
	 */
	boolean isCommonScrollBarVisible();

	/**
	 * The shared vertical scroll bar.
	 */
	ScrollBar verticalScrollBar();
}
