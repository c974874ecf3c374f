/*
 * Supplies an ImageDiffView, created with the given parent composite and style, as the diff view.
 */
package com.garmedor.image.internal.ui;

import com.garmedor.ui.ViewFactory;

import org.eclipse.swt.widgets.Composite;

public class ImageViewFactory extends ViewFactory {

	@Override
	public ImageDiffView createDiffView(Composite parent, int style) {
		return new ImageDiffView(parent, style);
	}

}
