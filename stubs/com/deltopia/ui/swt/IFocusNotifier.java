// Stand-in for the maker's utility library (com.deltopia): an object that reports focus changes like an SWT control.
package com.deltopia.ui.swt;

import org.eclipse.swt.events.FocusListener;

public interface IFocusNotifier {

	void addFocusListener(FocusListener listener);

	void removeFocusListener(FocusListener listener);

	boolean isFocusControl();
}
