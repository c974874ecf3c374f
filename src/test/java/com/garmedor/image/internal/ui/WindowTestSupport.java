package com.garmedor.image.internal.ui;

import com.garmedor.App;
import com.garmedor.PrefKey;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/** Shared helpers of the window tests: test images, App's window, the event loop. */
final class WindowTestSupport {

	/** Colour of the test images. */
	static final RGB BLUE = new RGB(10, 120, 200);

	private WindowTestSupport() {
	}

	/** Writes a w x h PNG in BLUE; with mark, pixels 10..19 x 10..19 are black. */
	static String png(Path dir, String name, int w, int h, boolean mark) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				image.setRGB(x, y, mark && x >= 10 && x < 20 && y >= 10 && y < 20 ? 0 : 0x0A78C8);
		File file = dir.resolve(name).toFile();
		ImageIO.write(image, "png", file);
		return file.getPath();
	}

	/** Opens App's window on the given files and lets it paint. */
	static ImageDiffView open(String... files) {
		ImageDiffView view = (ImageDiffView) App.open(files);
		// The condition is never met, so the event loop runs the full 200 ms to lay out and paint.
		spin(200, () -> false);
		return view;
	}

	/** Closes the window and disposes the comparison, as App does on close. */
	static void close(ImageDiffView view) {
		view.getShell().dispose();
		// Disposing the shell leaves the comparison's sources open, so the input is disposed too.
		view.getInput().dispose();
	}

	/** Disposes any shell a failed test left and resets the preferences the window writes. */
	static void cleanUp() {
		// Shells left by a failed test would otherwise stay open for the next test.
		for (Shell shell : Display.getDefault().getShells())
			shell.dispose();
		IPreferenceStore store = App.instance().preferences();
		// Every key is reset, so one test's preference writes do not change the next test's start
		// state.
		for (PrefKey key : PrefKey.values())
			store.setToDefault(key.toString());
	}

	/** Runs the event loop until the condition holds or the time is up; returns the condition. */
	static boolean spin(long millis, BooleanSupplier condition) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// The time is checked before each dispatch, so the limit holds even while events keep
			// arriving.
			if (System.currentTimeMillis() > end)
				return false;
			// false means no event was waiting, so the loop sleeps instead of spinning.
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and gives up on the wait.
					Thread.currentThread().interrupt();
					return false;
				}
			}
		}
		return true;
	}

	/** The colour a control shows at x, y. */
	static RGB pixel(Control control, int x, int y) {
		Image image = new Image(control.getDisplay(), 1, 1);
		GC gc = new GC(control);
		try {
			// Copies what the control shows at x, y into the 1 x 1 image.
			gc.copyArea(image, x, y);
			ImageData data = image.getImageData();
			return data.palette.getRGB(data.getPixel(0, 0));
		} finally {
			// Both the GC and the image hold OS resources and are freed even on failure.
			gc.dispose();
			image.dispose();
		}
	}

	/** Every descendant of a composite that is of the given type, in tree order. */
	static <T> List<T> find(Composite root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : root.getChildren()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			// A matching composite is still searched, so nested matches come after it.
			if (child instanceof Composite)
				found.addAll(find((Composite) child, type));
		}
		return found;
	}
}
