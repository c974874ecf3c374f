// Stand-in for the maker's utility library (com.deltopia): layout helpers for dialogs and dashboard sections.
package com.deltopia.jface.util;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public final class DialogUtil {

	/**
	 * Creates a section: a composite with a one-column grid layout without margins, filling the
	 * width of a grid-layout parent.
	 */
	public static Composite createSectionComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(createMarginlessGridLayout());
		if (parent.getLayout() instanceof GridLayout) {
			composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		}
		return composite;
	}

	/**
	 * Adds a bold title label to a section, followed by a horizontal separator when asked.
	 */
	public static Label createSectionTitle(Composite parent, String title, boolean separator) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(title);
		label.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		if (separator) {
			Label line = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
			line.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}
		return label;
	}

	/**
	 * Creates a grid layout; the spacing applies both horizontally and vertically.
	 */
	public static GridLayout createGridLayout(int numColumns, int marginWidth, int marginHeight, int spacing) {
		GridLayout layout = new GridLayout(numColumns, false);
		layout.marginWidth = marginWidth;
		layout.marginHeight = marginHeight;
		layout.horizontalSpacing = spacing;
		layout.verticalSpacing = spacing;
		return layout;
	}

	/**
	 * Layout data filling and grabbing the space in both directions.
	 */
	public static GridData createFillGridData() {
		return new GridData(SWT.FILL, SWT.FILL, true, true);
	}

	/**
	 * Creates the top composite of a preference page: a one-column grid layout without margins and
	 * the parent's font.
	 */
	public static Composite createPageComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setFont(parent.getFont());
		composite.setLayout(createMarginlessGridLayout());
		if (parent.getLayout() instanceof GridLayout) {
			composite.setLayoutData(createFillGridData());
		}
		return composite;
	}

	/**
	 * Adds an empty row about half a text line high, spanning all columns of a grid-layout parent.
	 */
	public static void insertSpace(Composite parent) {
		Label space = new Label(parent, SWT.NONE);
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
		if (parent.getLayout() instanceof GridLayout) {
			data.horizontalSpan = ((GridLayout) parent.getLayout()).numColumns;
		}
		GC gc = new GC(space);
		try {
			data.heightHint = gc.getFontMetrics().getHeight() / 2;
		} finally {
			gc.dispose();
		}
		space.setLayoutData(data);
	}

	private static GridLayout createMarginlessGridLayout() {
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		return layout;
	}

	private DialogUtil() {
	}
}
