/*
 * Checks clean-up on close. Tile listeners are read by reflection from the providers' private
 * listeners set. A disposed source is detected by requestTiles failing. Other cases cover the move
 * of listeners when the shown kind changes, and the disposal of a canvas and a panner on their
 * own.
 */
package com.garmedor.image.internal.ui;

import static com.garmedor.image.internal.ui.WindowTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.garmedor.image.internal.Context;
import com.garmedor.image.internal.IImageProvider;
import com.garmedor.image.internal.ImageDiffDoc;
import com.garmedor.image.internal.Scale;
import com.garmedor.image.internal.common.operation.ImageDeltaKind;
import com.garmedor.script.Role;

import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Closing the window detaches the tile listeners and disposes the sources and providers. */
class ImageDiffViewCloseTest {

	private static final Role[] ROLES = {Role.REF, Role.ONE};

	@TempDir
	Path dir;

	@AfterEach
	void tearDown() {
		cleanUp();
	}

	@Test
	void closeDetachesListenersAndDisposesSources() throws Exception {
		ImageDiffView view = open(png(dir, "a.png", 200, 150, false), png(dir, "b.png", 200, 150, true));
		ImageDiffDoc doc = (ImageDiffDoc) view.getInput();
		IImageProvider[] providers = {doc.getProvider(Role.REF, ImageDeltaKind.ALL),
				doc.getProvider(Role.ONE, ImageDeltaKind.ALL)};
		// The request asks for a 50x50 area at the origin with no scaling.
		Context context = new Context(Scale.NO, new Rectangle(0, 0, 50, 50), new Point(), 0, false);
		for (IImageProvider provider : providers) {
			assertFalse(listeners(provider).isEmpty(), provider + " in use");
			// While the window is open, a tile request on each provider returns a result.
			assertNotNull(provider.requestTiles(tiles -> { }, context));
		}

		close(view);
		for (IImageProvider provider : providers) {
			assertEquals(Set.of(), listeners(provider), provider + " after close");
			// Catches Throwable because AssertionError is not an Exception; either error counts as
			// a sign that the source is gone.
			Throwable failure = assertThrows(Throwable.class, () -> provider.requestTiles(tiles -> { }, context));
			assertTrue(failure instanceof AssertionError || failure instanceof IndexOutOfBoundsException,
					"source disposed: " + failure);
		}
	}

	@Test
	void changingTheKindMovesTheListenersToItsProviders() throws Exception {
		ImageDiffView view = open(png(dir, "a.png", 200, 150, false), png(dir, "b.png", 200, 150, true));
		ImageDiffDoc doc = (ImageDiffDoc) view.getInput();
		// Switching to CHANGED must empty the ALL providers' listener sets and give each CHANGED
		// provider exactly two listeners.
		view.showPixelsOfKind(ImageDeltaKind.CHANGED);
		for (Role role : ROLES) {
			assertEquals(Set.of(), listeners(doc.getProvider(role, ImageDeltaKind.ALL)), role + " ALL");
			assertEquals(2, listeners(doc.getProvider(role, ImageDeltaKind.CHANGED)).size(), role + " CHANGED");
		}
		// The CHANGED providers are fetched before closing, so their listener sets can be checked
		// afterwards.
		IImageProvider[] changed = {doc.getProvider(Role.REF, ImageDeltaKind.CHANGED),
				doc.getProvider(Role.ONE, ImageDeltaKind.CHANGED)};
		close(view);
		for (IImageProvider provider : changed)
			assertEquals(Set.of(), listeners(provider), provider + " after close");
	}

	@Test
	void disposingACanvasOrPannerDisposesTheWidget() {
		Shell shell = new Shell();
		// The widgets are built directly on a bare shell with a null last argument, outside App's
		// window.
		ImageCanvas canvas = new ImageCanvas(shell, Role.ONE, SWT.NONE, null);
		ImagePanner panner = new ImagePanner(canvas, Role.ONE, SWT.NONE, null);
		panner.dispose();
		assertTrue(panner.isDisposed());
		canvas.dispose();
		assertTrue(canvas.isDisposed());
		shell.dispose();
	}

	/** The tile listeners a provider keeps; nothing else exposes them. */
	private static Set<?> listeners(IImageProvider provider) throws ReflectiveOperationException {
		// Looks the field up on BaseImageProvider, so field.get works only for providers that are
		// instances of it.
		Field field = Class.forName("com.garmedor.image.internal.BaseImageProvider").getDeclaredField("listeners");
		field.setAccessible(true);
		return (Set<?>) field.get(provider);
	}
}
