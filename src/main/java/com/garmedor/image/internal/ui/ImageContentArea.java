/*
 * Hosts the main image canvas and a small bordered panner created with the canvas as its parent,
 * and forwards setup, origin changes, focus and resize events to them. Both are created during
 * construction, and most methods throw IllegalStateException until both exist. The panner can be
 * docked to the bottom-right corner, and it is shown only when requested and the image does not
 * fit the canvas.
 */
package com.garmedor.image.internal.ui;

import com.garmedor.image.internal.common.BorderDoubleLine;
import com.garmedor.image.internal.common.GeomUtil;
import com.garmedor.script.Role;
import com.garmedor.ui.ContentArea;
import com.deltopia.ui.swt.IFocusNotifier;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

final class ImageContentArea extends ContentArea implements IFocusNotifier {

	private static final Insets PANNER_BORDER_GAP = new Insets(18, 5, 5, 5);
	private static final Dimension PANNER_SIZE = new Dimension(136, 144);

	private ImageCanvas canvas;
	private ImagePanner panner;
	private boolean showPanner = false;

	public ImageContentArea(Composite parent, int style, ImageDiffView deltaView, Role role) {
		super(parent, style | SWT.NO_BACKGROUND, deltaView, role);
		populate();
		postPopulate();
	}

	@Override
	public void addFocusListener(FocusListener listener) {
		assert(listener != null);
		canvas.addFocusListener(listener);
	}

	void centerPanner(Rectangle rectSelection)
			throws IllegalStateException {
		checkInitialized();

		// GeomUtil.center adjusts rectSelection against the panner's client rectangle, and the
		// resulting top-left corner becomes the panner origin.
		GeomUtil.center(rectSelection, panner.getClientRect());
		panner.setOrigin(rectSelection.x, rectSelection.y);
	}

	@Override
	protected ImageDiffView deltaView() {
		return (ImageDiffView) super.deltaView();
	}

	/**
	 * With docking on, the panner is moved so its corner meets the client area's bottom-right,
	 * e.g. a 600x400 client puts it at (464, 256). With docking off, a panner lying more than dock
	 * minus 5 in both x and y turns docking on for later calls.
	 */
	private void dockPanner() {
		org.eclipse.swt.graphics.Rectangle rect = getClientArea();
		Point dock = new Point(
				rect.width - PANNER_SIZE.width,
				rect.height - PANNER_SIZE.height);
		Point location = panner.getLocation();

		if (deltaView().shouldDockPanner())
			movePanner(dock.x, dock.y);
		else if (location.x > (dock.x - 5) && location.y > (dock.y - 5)) {
			deltaView().setDockPanner(true);
		}
	}

	@Override
	protected String getHelpContextId() {
		return ImageContextId.IMAGE_COMPARISON_WINDOW;
	}

	/**
	 * The visible area in image coordinates: the client rectangle shifted by minus the origin, so
	 * origin (-200, -100) with a 400x300 client at 0,0 gives (200, 100, 400, 300).
	 */
	Rectangle getMainRect()
			throws IllegalStateException {
		checkInitialized();

		Rectangle rectVisible = canvas.getClientRect();
		java.awt.Point origin = canvas.getOrigin();
		rectVisible.translate(-origin.x, -origin.y);
		return rectVisible;
	}

	Dimension getMainSize()
			throws IllegalStateException {
		checkInitialized();
		return canvas.getClientDimension();
	}

	public final boolean hasImage() {
		return canvas.hasImage();
	}

	@Override
	public boolean isFocusControl() {
		if (canvas != null && canvas.isFocusControl())
			return true;
		return false;
	}

	private void checkInitialized()
			throws IllegalStateException {
		if (canvas == null || panner == null)
			throw new IllegalStateException("Content area not yet initialized.");
	}

	public void movePanner(int x, int y)
			throws IllegalStateException {
		checkInitialized();

		panner.move(x, y);
	}

	public Dimension pannerSize()
			throws IllegalStateException {
		checkInitialized();
		return panner.getClientDimension();
	}

	/**
	 * The panner's parent is the canvas, so the positions given to movePanner are in canvas
	 * coordinates.
	 */
	private void populate() {
		canvas = new ImageCanvas(this, role(), SWT.NONE, deltaView());
		canvas.setBackground(this.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
		// SWT.TRANSPARENT makes the panner skip background and checkered fills in
		// ImageCanvasBase. NO_FOCUS keeps focus on the main canvas.
		panner = new ImagePanner(canvas, role(), SWT.TRANSPARENT | SWT.NO_FOCUS, deltaView());
		panner.setBorder(new BorderDoubleLine(this.getDisplay(), SWT.COLOR_WIDGET_DARK_SHADOW,
				SWT.COLOR_WIDGET_LIGHT_SHADOW, PANNER_BORDER_GAP, BorderDoubleLine.STYLE_ETCHED));
		panner.setSize(PANNER_SIZE.width, PANNER_SIZE.height);
	}

	@Override
	public void refresh()
			throws IllegalStateException {
		checkInitialized();
		canvas.redraw();
		panner.redraw();
	}

	@Override
	public void removeFocusListener(FocusListener listener) {
		assert(listener != null);
		canvas.removeFocusListener(listener);
	}

	@Override
	public ImageCanvas scrollable() {
		return canvas;
	}

	void setImageFacade(IImageFacade imgFacade)
			throws IllegalStateException {
		checkInitialized();

		canvas.setImageFacade(imgFacade);
		panner.setImageFacade(imgFacade);
	}

	public void setInput(IImageRenderProvider contentTile,
			IImageRenderProviderPanner contentPanner) {
		checkInitialized();
		canvas.setProvider(contentTile);
		panner.setProvider(contentPanner);
	}

	void setOrigin(int x, int y)
			throws IllegalStateException {
		checkInitialized();
		// The panner is repainted only when the canvas origin actually moved, as reported by
		// setOrigin.
		if (canvas.setOrigin(x, y))
			panner.redraw();
	}

	@Override
	protected void setupSyncedScroll(boolean setup) {
	}

	public void showPanner(boolean show) {
		showPanner = show;
		updatePannerVisibility();
	}

	@Override
	public void sizeChanged() {
		checkInitialized();
		// The order matters: scroll bars are sized first, then the panner is docked against the
		// new client area, then both controls are redrawn.
		canvas.sizeScrollBars();
		dockPanner();
		refresh();
	}

	public void updatePannerVisibility() {
		// The panner stays hidden when the canvas has no client area or the image fits.
		boolean imageFits = (canvas.getClientArea().isEmpty()
				|| scrollable().isImageFitting());
		panner.setVisible(showPanner && !imageFits);
	}
}
