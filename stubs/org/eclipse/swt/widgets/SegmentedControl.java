// Stand-in for the segmented control of the patched SWT the maker builds against (the look of a
// Cocoa NSSegmentedControl): a row of image toggle buttons of which at most one is selected.
// It is only created on OS X; the Maven SWT jar is signed, so this class compiles but cannot load
// beside it.
package org.eclipse.swt.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;

/**
 * A row of segments. A click fires {@code SWT.MouseDown} on this control before the selection
 * changes, then selects the clicked segment only and fires {@code SWT.Selection}.
 * {@link #setSelected} changes the selection without an event.
 */
public class SegmentedControl extends Composite {

	private int segmentStyle = SWT.TOGGLE;
	private Button[] segments = new Button[0];

	public SegmentedControl(Composite parent) {
		super(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, true);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		setLayout(layout);
	}

	/**
	 * Sets the button style of segments created later, e.g. {@code SWT.TOGGLE}.
	 */
	public void setSegmentStyle(int style) {
		checkWidget();
		segmentStyle = style;
	}

	/**
	 * Replaces the segments with the given number of new, unselected ones.
	 */
	public void setSegmentCount(int count) {
		checkWidget();
		for (Button segment : segments) {
			segment.dispose();
		}
		segments = new Button[count];
		for (int i = 0; i < count; i++) {
			final int index = i;
			final Button segment = new Button(this, segmentStyle);
			segment.addListener(SWT.MouseDown, e -> notifyListeners(SWT.MouseDown, new Event()));
			segment.addListener(SWT.Selection, e -> {
				for (int j = 0; j < segments.length; j++) {
					segments[j].setSelection(j == index);
				}
				notifyListeners(SWT.Selection, new Event());
			});
			segments[i] = segment;
		}
		((GridLayout) getLayout()).numColumns = Math.max(1, count);
		layout(true);
	}

	/**
	 * Sets the image of a segment. The image stays owned by the caller.
	 */
	public void setImage(Image image, int segment) {
		checkWidget();
		segments[segment].setImage(image);
	}

	/**
	 * Returns the index of the first selected segment, or -1 when none is selected.
	 */
	public int selectedSegment() {
		checkWidget();
		for (int i = 0; i < segments.length; i++) {
			if (segments[i].getSelection()) {
				return i;
			}
		}
		return -1;
	}

	public boolean isSegmentSelected(int segment) {
		checkWidget();
		return segments[segment].getSelection();
	}

	/**
	 * Selects or clears a segment without firing an event; other segments are left as they are.
	 */
	public void setSelected(int segment, boolean selected) {
		checkWidget();
		segments[segment].setSelection(selected);
	}
}
