// Stand-in for the host application's UI utilities (display, theme colours, help, font metrics).
package com.garmedor.ui;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UI utilities.
 */
public final class UIUtil {
	private static final Logger LOG = LoggerFactory.getLogger(UIUtil.class);
	/** The data key under which a control keeps its help context id. */
	public static final String HELP_CONTEXT_KEY = "helpContextId";

	/**
	 * Contexts of help requests.
	 */
	public enum HelpContext {
		PREF_PAGE
	}

	private UIUtil() {
	}

	/**
	 * Returns the current display, else the default one. On the UI thread it also registers the
	 * theme colours checkeredBg1 and checkeredBg2 if they are missing.
	 */
	public static Display display() {
		Display display = Display.getCurrent();
		if (display == null) {
			display = Display.getDefault();
			if (display.getThread() != Thread.currentThread()) {
				return display;
			}
		}
		ColorRegistry colors = JFaceResources.getColorRegistry();
		if (!colors.hasValueFor("checkeredBg1")) {
			colors.put("checkeredBg1", new RGB(204, 204, 204));
		}
		if (!colors.hasValueFor("checkeredBg2")) {
			colors.put("checkeredBg2", new RGB(255, 255, 255));
		}
		return display;
	}

	/**
	 * Returns the average character width of a control's font in pixels.
	 */
	public static int getAverageCharWidth(Control control) {
		GC gc = new GC(control);
		try {
			return (int) Math.ceil(gc.getFontMetrics().getAverageCharacterWidth());
		} finally {
			gc.dispose();
		}
	}

	/**
	 * Attaches a help context id to a control.
	 */
	public static void setHelpContextId(Control control, String id) {
		control.setData(HELP_CONTEXT_KEY, id);
	}

	/**
	 * Shows help on a topic; there is no help system here, so the request is logged.
	 */
	public static void showHelp(String topic, HelpContext context) {
		LOG.info("Help requested: topic '" + topic + "' from " + context);
	}
}
