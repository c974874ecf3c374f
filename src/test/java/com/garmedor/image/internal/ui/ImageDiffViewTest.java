/*
 * Drives the comparison window as App opens it, using the helpers in WindowTestSupport. Controls
 * are found by type in tree order, so the positional indexes used for the combos and the toolbar
 * follow the window's layout. Colours are read from the screen, and spin runs the event loop until
 * painting has produced the awaited result.
 */
package com.garmedor.image.internal.ui;

import static com.garmedor.image.internal.ui.WindowTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.garmedor.App;
import com.garmedor.PrefKey;
import com.garmedor.image.internal.common.operation.ImageDeltaKind;
import com.garmedor.script.Role;

import java.awt.Point;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The comparison window as App opens it on two or three images. */
class ImageDiffViewTest {

	/**
	 * Light gray and white are the colours expected outside the difference once CHANGED is
	 * selected.
	 */
	private static final List<RGB> CHECKERED = List.of(new RGB(204, 204, 204), new RGB(255, 255, 255));

	@TempDir
	Path dir;

	@AfterEach
	void tearDown() {
		cleanUp();
	}

	@Test
	void twoWayShowsRefAndOneAndHidesTwo() throws Exception {
		ImageDiffView view = open(png(dir, "a.png", 200, 150, false), png(dir, "b.png", 200, 150, true));
		assertPanes(view, Role.REF, Role.ONE);
		close(view);
	}

	@Test
	void threeWayShowsAllPanesInRoleOrder() throws Exception {
		ImageDiffView view = open(png(dir, "a.png", 200, 150, false), png(dir, "b.png", 200, 150, true),
				png(dir, "c.png", 200, 150, false));
		assertPanes(view, Role.REF, Role.ONE, Role.TWO);
		close(view);
	}

	@Test
	void failedInputLeavesItsPaneEmpty() throws Exception {
		// Gives a .png file text content, so loading it fails.
		Path broken = Files.writeString(dir.resolve("broken.png"), "not an image");
		ImageDiffView view = open(png(dir, "a.png", 200, 150, false), broken.toString());
		assertTrue(view.contentArea(Role.REF).hasImage());
		ImageCanvas one = view.contentArea(Role.ONE).scrollable();
		assertFalse(one.hasImage());
		// An empty pane shows neither scroll bar.
		assertFalse(one.getHorizontalBar().getVisible() || one.getVerticalBar().getVisible());
		close(view);
	}

	@Test
	void showComboChangedShowsOnlyDifferingPixels() throws Exception {
		ImageDiffView view = open(png(dir, "a.png", 200, 150, false), png(dir, "b.png", 200, 150, true));
		ImageCanvas ref = view.contentArea(Role.REF).scrollable();
		ImageCanvas one = view.contentArea(Role.ONE).scrollable();
		// Inside the difference (image pixels 10..19) at the fit scale.
		int in = (int) (15 * ref.imageProvider().displaySize(Role.REF).getWidth() / 200);
		// The in coordinate scales image pixel 15 to display pixels; for example, a fit width of
		// 100 gives 15 * 100 / 200 = 7. The test first waits for the first paint to show blue.
		assertTrue(spin(5000, () -> BLUE.equals(pixel(one, 5, 5))), "all pixels");

		select(showCombo(view), ImageDeltaKind.CHANGED.toDisplayName());
		// Outside the difference both panes must show the checkerboard; inside it REF keeps its
		// blue and ONE shows its black.
		assertTrue(spin(5000, () -> CHECKERED.contains(pixel(ref, 5, 5)) && CHECKERED.contains(pixel(one, 5, 5))
				&& BLUE.equals(pixel(ref, in, in)) && new RGB(0, 0, 0).equals(pixel(one, in, in))),
				"outside the difference REF " + pixel(ref, 5, 5) + ", ONE " + pixel(one, 5, 5)
				+ "; inside REF " + pixel(ref, in, in) + ", ONE " + pixel(one, in, in));
		// CHANGED is entry 1 of the two-way list, and that index is what gets saved.
		assertEquals(1, App.instance().preferences().getInt(PrefKey.I_SHOW_COMBO_SEL.toString()));
		close(view);
	}

	@Test
	void savedThreeWayShowSelectionStillOpensTwoWay() throws Exception {
		String a = png(dir, "a.png", 200, 150, false);
		String b = png(dir, "b.png", 200, 150, true);
		ImageDiffView three = open(a, b, png(dir, "c.png", 200, 150, false));
		select(showCombo(three), ImageDeltaKind.SAME.toDisplayName());
		close(three);

		// Same is entry 3 of the three-way list, which the two-way list does not have.
		ImageDiffView two = open(a, b);
		// After a saved index that the two-way list lacks, the combo must still show one of its
		// own items.
		assertTrue(Arrays.asList(showCombo(two).getItems()).contains(showCombo(two).getText()));
		close(two);
	}

	@Test
	void zoomAndPanMoveEveryPane() throws Exception {
		ImageDiffView view = open(png(dir, "a.png", 200, 150, false), png(dir, "b.png", 200, 150, true),
				png(dir, "c.png", 200, 150, false));
		int fitWidth = canvas(view, Role.REF).imageProvider().displaySize(Role.REF).width;
		// Three '+' presses must zoom in past the fit scale.
		for (int i = 0; i < 3; i++)
			key(canvas(view, Role.REF), 0, '+');
		int width = canvas(view, Role.REF).imageProvider().displaySize(Role.REF).width;
		assertTrue(width > fitWidth, width + " after + from " + fitWidth);

		Point before = canvas(view, Role.ONE).getOrigin();
		// One right arrow on ONE must pan every pane, including TWO.
		key(canvas(view, Role.ONE), SWT.ARROW_RIGHT, '\0');
		for (Role role : Role.values()) {
			ImageCanvas canvas = canvas(view, role);
			assertEquals(width, canvas.imageProvider().displaySize(role).width, role.toString());
			// A single step is 30 px: the origin x drops by 30, and the bar moves to 30 -
			// before.x.
			assertEquals(new Point(before.x - 30, before.y), canvas.getOrigin(), role.toString());
			assertEquals(30 - before.x, canvas.getHorizontalBar().getSelection(), role.toString());
		}
		close(view);
	}

	@Test
	void pannerShowsWhenImageOverflowsAndCloseHidesIt() throws Exception {
		ImageDiffView view = open(png(dir, "a.png", 200, 150, false), png(dir, "b.png", 200, 150, true));
		Role[] roles = {Role.REF, Role.ONE};
		for (Role role : roles)
			assertFalse(panner(view, role).isVisible(), "image fits: " + role);

		// The second combo is the zoom combo, and MAX makes the 200x150 image overflow.
		select(find(view, Combo.class).get(1), Zoom.MAX.displayName());
		for (Role role : roles) {
			ImagePanner panner = panner(view, role);
			Rectangle client = canvas(view, role).getClientArea();
			assertTrue(panner.isVisible(), "image overflows: " + role);
			// The panner's right and bottom edges must meet the client area's, which docks it in
			// the corner.
			assertEquals(client.width, panner.getBounds().x + panner.getBounds().width, "docked: " + role);
			assertEquals(client.height, panner.getBounds().y + panner.getBounds().height, "docked: " + role);
		}

		// Release the mouse over the close button: 16 px, 3 px from the right, 6 px from the top.
		ImagePanner refPanner = panner(view, Role.REF);
		Event up = new Event();
		up.button = 1;
		// Aims at the button's centre, 8 px in from each of its edges; the test sends a MouseUp
		// alone.
		up.x = refPanner.getSize().x - 3 - 8;
		up.y = 6 + 8;
		refPanner.notifyListeners(SWT.MouseUp, up);
		// The panner toggle is item 2 of the first toolbar.
		ToolItem toggle = pannerToggle(view);
		for (Role role : roles)
			assertFalse(panner(view, role).isVisible(), "closed: " + role);
		// Closing one panner must hide every panner, store false and clear the toggle.
		assertFalse(App.instance().preferences().getBoolean(PrefKey.I_SHOW_PANNER.toString()));
		assertFalse(toggle.getSelection());

		// setSelection does not fire Selection in SWT, so the event is sent by hand.
		toggle.setSelection(true);
		toggle.notifyListeners(SWT.Selection, new Event());
		for (Role role : roles)
			assertTrue(panner(view, role).isVisible(), "toggled back: " + role);
		close(view);
	}

	@Test
	void infoPanelMarksTheFieldsThatDiffer() throws Exception {
		// The images differ only in width, so the format stays the same while the resolution and
		// size both differ.
		ImageDiffView view = open(png(dir, "a.png", 200, 150, false), png(dir, "b.png", 300, 150, false));
		List<ImageInfoSection> sections = find(view, ImageInfoSection.class);
		assertEquals(2, sections.size());
		assertEquals("200x150", sections.get(0).fieldValue(ImageInfoSection.Field.RESOLUTION));
		assertEquals("300x150", sections.get(1).fieldValue(ImageInfoSection.Field.RESOLUTION));
		for (ImageInfoSection section : sections) {
			assertEquals("PNG", section.fieldValue(ImageInfoSection.Field.FORMAT));
			assertFalse(section.isFieldDifferent(ImageInfoSection.Field.FORMAT));
			assertTrue(section.isFieldDifferent(ImageInfoSection.Field.RESOLUTION));
			assertTrue(section.isFieldDifferent(ImageInfoSection.Field.SIZE));
		}
		// Each strip paints its own background, framed in dark gray.
		assertEquals(view.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY).getRGB(), pixel(sections.get(0).info, 0, 10));
		close(view);
	}

	@Test
	void contextMenuOfEveryPaneHasShowIn() throws Exception {
		ImageDiffView view = open(png(dir, "a.png", 200, 150, false), png(dir, "b.png", 200, 150, true));
		for (Role role : new Role[] {Role.REF, Role.ONE}) {
			Menu menu = canvas(view, role).getMenu();
			assertNotNull(menu, role.toString());
			// Sends Show first, so that any items the menu adds when shown are present before they
			// are checked.
			menu.notifyListeners(SWT.Show, new Event());
			assertTrue(Arrays.stream(menu.getItems()).map(MenuItem::getText).anyMatch(t -> t.startsWith("Show In")),
					role.toString());
		}
		close(view);
	}

	/**
	 * Each pane's visibility and image must match its presence in the shown roles, and the shown
	 * panes must stand left to right in Role order, each with nonzero width.
	 */
	private static void assertPanes(ImageDiffView view, Role... shown) {
		List<Role> visible = Arrays.asList(shown);
		// Starting at -1 lets a first pane at x = 0 pass the check.
		int x = -1;
		for (Role role : Role.values()) {
			ImageContentArea area = view.contentArea(role);
			assertEquals(visible.contains(role), area.isVisible(), "visible: " + role);
			assertEquals(visible.contains(role), area.hasImage(), "image: " + role);
			if (visible.contains(role)) {
				assertTrue(area.getBounds().x > x && area.getBounds().width > 0, "side by side: " + role);
				x = area.getBounds().x;
			}
		}
	}

	private static ImageCanvas canvas(ImageDiffView view, Role role) {
		return view.contentArea(role).scrollable();
	}

	private static ImagePanner panner(ImageDiffView view, Role role) {
		// Returns the first ImagePanner under the canvas.
		return find(canvas(view, role), ImagePanner.class).get(0);
	}

	private static Combo showCombo(ImageDiffView view) {
		return find(view, Combo.class).get(0);
	}

	private static ToolItem pannerToggle(ImageDiffView view) {
		return find(view, ToolBar.class).get(0).getItem(2);
	}

	private static void select(Combo combo, String item) {
		// The item must be in the list; select changes the combo without firing Selection, so the
		// event is sent afterwards.
		combo.select(Arrays.asList(combo.getItems()).indexOf(item));
		combo.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Sends KeyDown straight to the canvas; the zoom keys use the character, and the arrow keys
	 * use the keyCode.
	 */
	private static void key(ImageCanvas canvas, int keyCode, char character) {
		Event event = new Event();
		event.keyCode = keyCode;
		event.character = character;
		canvas.notifyListeners(SWT.KeyDown, event);
	}
}
