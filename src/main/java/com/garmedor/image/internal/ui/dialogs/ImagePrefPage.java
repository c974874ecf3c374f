/*
 * Image preference page that builds a checkbox, binds it to a preference key, and routes every
 * edit through an overlay store that buffers values until OK. The checkbox keeps its key as widget
 * data, so one shared listener and initializeFromPrefs can handle any check or radio button and
 * spinner without per-control code. createContents must create and load the overlay before
 * building and initializing controls, performOk pushes the buffered values on through propagate,
 * and dispose stops the overlay.
 */
package com.garmedor.image.internal.ui.dialogs;

import com.garmedor.App;
import com.garmedor.PrefKey;
import com.garmedor.image.internal.ui.ImageContextId;
import com.garmedor.ui.ControlUtil;
import com.garmedor.ui.OverlayPrefStore;
import com.garmedor.ui.UIUtil;
import com.garmedor.ui.dialogs.PrefProviderPage;
import com.deltopia.jface.util.DialogUtil;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.dialogs.PreferenceLinkArea;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

public class ImagePrefPage extends PrefProviderPage implements IWorkbenchPreferencePage {
	/**
	 * Keys the overlay store buffers; both are boolean, matching the checkbox controls this page
	 * reads back with getBoolean.
	 */
	private static final OverlayPrefStore.OverlayKey[] OVERLAY_KEYS = new OverlayPrefStore.OverlayKey[] {
		new OverlayPrefStore.OverlayKey(OverlayPrefStore.BOOLEAN, PrefKey.I_EXPAND_INFO.toString())
		, new OverlayPrefStore.OverlayKey(OverlayPrefStore.BOOLEAN, PrefKey.I_SHOW_SINGLE_PANNER.toString())
	};
	private static final String VALUE_DATA = "VALUE";
	
	/**
	 * Reads the preference key from the widget's default data; radio buttons also carry an Integer
	 * under VALUE_DATA, and only the selected radio writes it, so the deselection events of its
	 * siblings do not overwrite the value.
	 */
	private final Listener listener = new Listener() {
		public void handleEvent(Event event) {
			Widget widget = event.widget;
			String prefId = (String) widget.getData();
			if (widget instanceof Button) {
				Object value = widget.getData(VALUE_DATA);
				if (value instanceof Integer) { // radio
					if (((Button) widget).getSelection()) {
						overlayPrefs.setValue(prefId, ((Integer) value).intValue());
					}
				} else { // checkbox
					overlayPrefs.setValue(prefId, ((Button) widget).getSelection());
				}
			}
		}
	};

	private OverlayPrefStore overlayPrefs;
	
	
	/**
	 * The key set here as default data is what both the listener and initializeFromPrefs cast back
	 * to String.
	 */
	private Button createBooleanButton(Composite parent, int style, String data) {
		Button button = new Button(parent, style);
		button.setData(data);
		button.addListener(SWT.Selection, listener);
		return button;
	}
	
	@Override
	protected Control createContents(Composite parent) {
		UIUtil.setHelpContextId(parent, ImageContextId.IMAGE_PREF_PAGE);
		// The overlay must exist before initializeFromPrefs and the listener run, since both read
		// or write it; start is paired with stop in dispose.
		overlayPrefs = new OverlayPrefStore(getPreferenceStore(), OVERLAY_KEYS);
		overlayPrefs.load();
		overlayPrefs.start();
		
		Composite composite = DialogUtil.createPageComposite(parent);
		createControls(composite);
		Dialog.applyDialogFont(composite);
		initializeFromPrefs();
		
		return composite;
	}
	
	private void createControls(Composite parent) {
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		parent.setLayout(layout);
		createDisplayControls(parent);
		DialogUtil.insertSpace(parent);
		new PreferenceLinkArea(parent, SWT.NONE, "org.eclipse.ui.preferencePages.ColorsAndFonts", "'<a>Checkered Background Colors</a>'", (IWorkbenchPreferenceContainer) getContainer(), null);
	}
	
	private void createDisplayControls(Composite parent) {
		Composite composite = DialogUtil.createPageComposite(parent);
		((GridLayout) composite.getLayout()).numColumns = 3;
		Button button = createBooleanButton(composite, SWT.CHECK, PrefKey.I_SHOW_SINGLE_PANNER.toString());
		button.setText("Show single panner");
		GridData data = new GridData();
		data.horizontalSpan = 3;
		button.setLayoutData(data);
	}
	
	public void dispose() {
		try {
			// The finally block makes super.dispose run even if stopping the overlay throws.
			overlayPrefs.stop();
		} finally {
			super.dispose();
		}
	}
	
	public void init(IWorkbench aWorkbench) {
	}
	
	private void initializeFromPrefs() {
		Control[] buttons = ControlUtil.getChildren(getControl(), Button.class);
		for (Control control : buttons) {
			Button button = (Button) control;
			int style = button.getStyle();
			// The masks skip push buttons and other styles, which carry no preference key.
			if ((SWT.CHECK == (style & SWT.CHECK)) || (SWT.RADIO == (style & SWT.RADIO))) {
				String prefId = (String) button.getData();
				Object value = button.getData(VALUE_DATA);
				if (value instanceof Integer) {
					int prefVal = ((Integer) value).intValue();
					int overlayed = overlayPrefs.getInt(prefId);
					// A radio is selected only when its own value equals the stored int; with
					// radio values 0, 1 and 2 and a stored 1, only the second is selected.
					button.setSelection(prefVal == overlayed);
				} else {
					boolean overlayed = overlayPrefs.getBoolean(prefId);
					button.setSelection(overlayed);
				}
				// Firing Selection runs the listener, so the overlay receives the shown value even
				// when the control was not touched.
				button.notifyListeners(SWT.Selection, null);
			}
		}
		Control[] spinners = ControlUtil.getChildren(getControl(), Spinner.class);
		for (int i = 0; i < spinners.length; i++) {
			Spinner spinner = (Spinner) spinners[i];
			String prefId = (String) spinner.getData();
			int overlayed = overlayPrefs.getInt(prefId);
			spinner.setSelection(overlayed);
			spinner.notifyListeners(SWT.Selection, null);
		}
	}
	
	protected void performDefaults() {
		super.performDefaults();
		// Defaults replace the overlay's buffered values and the controls are refreshed from them;
		// the backing store changes only when performOk propagates.
		overlayPrefs.loadDefaults();
		initializeFromPrefs();
		// Session pages skip persisting the application state; other pages save it here and again
		// in performOk.
		if (!isSessionPage()) {
			App.instance().stateBoss().saveState();
		}
	}
	
	public void performHelp() {
		UIUtil.showHelp("image-comparisons", UIUtil.HelpContext.PREF_PAGE);
	}
	
	public boolean performOk() {
		overlayPrefs.propagate();
		if (!isSessionPage()) {
			App.instance().stateBoss().saveState();
		}
		return true;
	}
}
