/*
 * Opens the window on two PNGs and folds the Actions and Info sections by clicking each one's
 * first button. It then checks that both preference keys are false and that the freed height goes
 * to the panes. A second window must open with both sections folded, and setting a key in the
 * store must unfold only the section bound to it. The store is shared across both windows, and
 * tearDown resets it.
 */
package com.garmedor.image.internal.ui;

import static com.garmedor.image.internal.ui.WindowTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.garmedor.App;
import com.garmedor.PrefKey;
import com.garmedor.script.Role;
import com.garmedor.ui.BaseExpandable;

import java.nio.file.Path;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Dashboard: the Actions and Info sections fold and keep their state in I_EXPAND_ACTIONS / I_EXPAND_INFO. */
class ImageDashboardCenterTest {

	@TempDir
	Path dir;

	/**
	 * Resets every PrefKey to its default, so that the folded state written here does not carry
	 * over into other tests.
	 */
	@AfterEach
	void tearDown() {
		cleanUp();
	}

	@Test
	void sectionsFoldAndKeepTheirState() throws Exception {
		String a = png(dir, "a.png", 200, 150, false);
		String b = png(dir, "b.png", 200, 150, true);
		IPreferenceStore store = App.instance().preferences();
		ImageDiffView view = open(a, b);
		// Records the pane height before folding, to compare with the height afterwards.
		int paneHeight = view.contentArea(Role.REF).getSize().y;
		for (BaseExpandable section : sections(view)) {
			// Takes the first Button under the section as its fold toggle and sends Selection to
			// it directly.
			find(section, Button.class).get(0).notifyListeners(SWT.Selection, new Event());
			assertFalse(section.isExpanded(), section + " folded");
		}
		assertFalse(store.getBoolean(PrefKey.I_EXPAND_ACTIONS.toString()));
		assertFalse(store.getBoolean(PrefKey.I_EXPAND_INFO.toString()));
		assertTrue(view.contentArea(Role.REF).getSize().y > paneHeight, "panes take the space");
		close(view);

		view = open(a, b);
		BaseExpandable[] sections = sections(view);
		assertFalse(sections[0].isExpanded() || sections[1].isExpanded(), "reopened folded");
		// The value is written to the store with no click, so the section must follow its
		// preference key.
		store.setValue(PrefKey.I_EXPAND_INFO.toString(), true);
		assertFalse(sections[0].isExpanded(), "Actions stays folded");
		assertTrue(sections[1].isExpanded(), "Info unfolds");
		store.setValue(PrefKey.I_EXPAND_ACTIONS.toString(), true);
		assertTrue(sections[0].isExpanded(), "Actions unfolds");
		close(view);
	}

	/**
	 * The Actions section comes first and Info second; the indexes 0 and 1 used above depend on
	 * this order.
	 */
	private static BaseExpandable[] sections(ImageDiffView view) {
		return new BaseExpandable[] {find(view, ImageActionsExpandable.class).get(0),
				find(view, ImageInfoExpandable.class).get(0)};
	}
}
