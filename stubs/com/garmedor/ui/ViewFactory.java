// Stand-in for the host application's view factory, which a plug-in provides per document type.
package com.garmedor.ui;

import org.eclipse.swt.widgets.Composite;

/**
 * Makes the diff view of a document type.
 */
public abstract class ViewFactory {

	public ViewFactory() {
	}

	public abstract DiffView createDiffView(Composite parent, int style);
}
