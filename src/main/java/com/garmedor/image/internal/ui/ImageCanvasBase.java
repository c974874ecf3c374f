/*
 * Draws a tiled image inside an SWT canvas, with an optional border and a checkered backdrop,
 * scrolled by an origin that is the image's offset in client coordinates. Each paint asks the
 * render provider for tiles that cover the clipped area, fills the uncovered region with the
 * background colour, and converts each tile's AWT raster to a short-lived SWT image. Tiles that
 * finish later arrive through the tile listener, are handed to the UI thread, and trigger redraws
 * of just their areas at the current origin. The provider must be set through setProvider so the
 * listener is attached, and it is detached again on dispose.
 */
package com.garmedor.image.internal.ui;

import com.garmedor.image.internal.ITileList;
import com.garmedor.image.internal.ITileListener;
import com.garmedor.image.internal.Tile;
import com.garmedor.image.internal.common.AwtToSwtImageConverter;
import com.garmedor.image.internal.common.Border;
import com.garmedor.image.internal.common.GeomUtil;
import com.garmedor.image.internal.common.SwtGeometryUtil;
import com.garmedor.script.Role;
import com.garmedor.ui.ControlUtil;
import com.garmedor.ui.UIUtil;
import com.deltopia.ui.swt.IVerticalScrollBarOwner;
import com.deltopia.util.logging.ToString;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.geom.Area;
import java.awt.image.ColorModel;
import java.awt.image.Raster;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ScrollBar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ImageCanvasBase
		extends
			Canvas {

	private static final boolean DRAW_CHECKERED_BG = true;

	/**
	 * Shared by every instance: a single checker cell that paintCheckedBackground repeats across
	 * the target, rebuilt from the two registry colours.
	 */
	private static Image imageCB;

	public static final String KEY_CHECKERED_BG1 = "checkeredBg1";

	public static final String KEY_CHECKERED_BG2 = "checkeredBg2";

	private static final Logger LOG = LoggerFactory
			.getLogger(ImageCanvasBase.class);

	private static final boolean PAINT_DETAILED_CHECK = false;

	private static final boolean TRACE_PAINT_DETAIL = false;

	private static final boolean TRACE_PAN = false;

	private static final boolean MEASURE_PAINT = false;

	private static final boolean PAINT_TILE_META = false;

	private static final boolean PAINT_CHECK = true;

	private static Color rgbCB1;

	private static Color rgbCB2;

	static {
		// Keeps the shared colours and checker image in step with the colour registry; only
		// changes to the two checkered keys rebuild them.
		JFaceResources.getColorRegistry().addListener(
				new IPropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent event) {
						String propName = event.getProperty();
						if (KEY_CHECKERED_BG1.equals(propName)
								|| KEY_CHECKERED_BG2.equals(propName)) {
							updateColors();
						}
					}
				});
		// Builds the initial colours at class load, so imageCB exists before any instance paints.
		updateColors();
	}

	/**
	 * Creates new Color objects and replaces imageCB, disposing the previous colors and image first
	 * so that only one set is held at a time.
	 */
	private static void updateColors() {
		Display display = UIUtil.display();
		ColorRegistry colReg = JFaceResources.getColorRegistry();
		if (rgbCB1 != null)
			rgbCB1.dispose();
		if (rgbCB2 != null)
			rgbCB2.dispose();
		rgbCB1 = new Color(display, colReg.getRGB(KEY_CHECKERED_BG1));
		rgbCB2 = new Color(display, colReg.getRGB(KEY_CHECKERED_BG2));
		if (imageCB != null)
			imageCB.dispose();
		imageCB = ControlUtil.createCheckeredBgImage(display, rgbCB1, rgbCB2);
	}

	protected final Role role;

	private final Adapter adapter;

	protected IVerticalScrollBarOwner ownerSB;

	/**
	 * Offset of the image's top-left corner in client coordinates; when the origin may not leave
	 * the client area it stays between the negative bounds of originLimits and zero.
	 */
	private final Point origin = new Point(0, 0);

	private IImageRenderProvider provider;

	private IImageFacade imgFacade;

	/**
	 * When true, originLimits lets the image move fully out of view on every side instead of
	 * keeping it pinned inside the client area.
	 */
	private final boolean allowOriginOutside;

	private Border border;

	protected ImageCanvasBase(Composite parent, Role role, int style,
			boolean allowOriginOutside, IVerticalScrollBarOwner ownerSB) {
		// NO_BACKGROUND means SWT does not clear the area before painting, so paint must cover
		// every pixel itself through paintBackground, the checker pattern and the tiles;
		// NO_REDRAW_RESIZE avoids a full repaint on each resize.
		super(parent, style | SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE);
		assert role != null;

		this.adapter = new Adapter();

		this.role = role;
		this.allowOriginOutside = allowOriginOutside;
		this.ownerSB = ownerSB;

		// The same adapter is the paint listener here and the tile listener in setProvider, so
		// disposeProvider can remove it by identity.
		this.addPaintListener(adapter);
	}

	@Override
	public void dispose() {
		// Detaches the tile listener and drops the provider reference before the widget goes.
		disposeProvider();
		super.dispose();
	}

	/**
	 * Once the provider is cleared, further calls do nothing.
	 */
	private final void disposeProvider() {
		if (this.provider != null) {
			this.provider.removeTileListener(this.role, this.adapter);
			this.provider = null;
		}
	}

	public final Border getBorder() {
		return border;
	}

	@Override
	public Rectangle getClientArea() {
		// Shrinks the native client area by the border insets and clamps at zero, e.g. 100x50 with
		// insets top 18, left 5, bottom 5, right 5 gives x 5, y 18, width 90, height 27; the
		// border itself is painted into the unreduced area.
		Rectangle rect = super.getClientArea();
		if (border != null) {
			Insets insBrd = border.getInsets();
			rect.x += insBrd.left;
			rect.y += insBrd.top;
			rect.width -= (insBrd.left + insBrd.right);
			rect.height -= (insBrd.top + insBrd.bottom);
			if (rect.width < 0)
				rect.width = 0;
			if (rect.height < 0)
				rect.height = 0;
		}
		return rect;
	}

	final Dimension getClientDimension() {
		Rectangle rect = getClientArea();
		return new Dimension(rect.width, rect.height);
	}

	java.awt.Rectangle getClientRect() {
		return SwtGeometryUtil.rectSwt2Awt(getClientArea());
	}

	final IImageFacade getImageFacade() {
		return imgFacade;
	}

	/**
	 * Returns a copy, so callers can only move the image through setOrigin.
	 */
	public final Point getOrigin() {
		return new Point(origin.x, origin.y);
	}

	protected Rectangle getOutermostClientArea() {
		return super.getClientArea();
	}

	final Role getRole() {
		return role;
	}

	public final boolean hasImage() {
		return (imageProvider() != null);
	}

	/**
	 * The visible part of the image: a rectangle of the display size placed at the origin and
	 * clipped to the client rectangle; empty when there is no provider or no client space.
	 */
	protected final java.awt.Rectangle imageBounds() {
		java.awt.Rectangle rectClient = getClientRect();
		if (!hasImage() || rectClient.isEmpty()) {
			return new java.awt.Rectangle(0, 0, 0, 0);
		} else
			return new java.awt.Rectangle(origin, provider.displaySize(role))
					.intersection(getClientRect());
	}

	IImageRenderProvider imageProvider() {
		return provider;
	}

	/**
	 * Zero when nothing can be shown, so originLimits and sizeScrollBars treat a missing image or
	 * a collapsed client as size zero.
	 */
	private final Dimension largestSize() {
		Rectangle client = getClientArea();
		if (!hasImage() || client.isEmpty()) {
			return new Dimension(0, 0);
		} else
			return provider.largestSize(role);
	}

	/**
	 * The Insets serve as bounds: left and top are the minimum x and y, right and bottom the
	 * maximum. Pinned, a 400-wide client and a 1000-wide image give left -600 and right 0, so x
	 * runs from -600 to 0, while an image narrower than the client gives 0 to 0. Outside mode
	 * allows minus the image size up to the full client size.
	 */
	private final Insets originLimits() {
		Dimension clientDim = getClientDimension();
		Dimension imageDim = largestSize();
		Insets limits;
		// calculate limits of origin of an image to not go
		// outside the client area
		if (!this.allowOriginOutside)
			limits = new Insets(Math.min(clientDim.height - imageDim.height, 0),
					Math.min(clientDim.width - imageDim.width, 0), 0, 0);
		else
			limits = new Insets(-imageDim.height, -imageDim.width,
					clientDim.height, clientDim.width);
		return limits;
	}

	protected void paint(GC gc) {
		try {
			if (border != null) {
				border.paintBorder(this, gc, super.getClientArea());
			}
			// Only the clipped, damaged region is painted; nothing is done when it is empty.
			Rectangle swtClient = gc.getClipping();
			if (swtClient.isEmpty())
				return;
			java.awt.Rectangle clientRect = SwtGeometryUtil
					.rectSwt2Awt(swtClient);
			if (LOG.isInfoEnabled())
				LOG.info(new ToString().append("-> Paint", this)
						.append(", client", clientRect)
						.append(", origin", origin).toString());
			// Without a provider the whole damaged area gets the plain background.
			if (!hasImage()) {
				paintBackground(gc, swtClient, null);
				return;
			}
			java.awt.Rectangle displayRect = new java.awt.Rectangle(origin,
					provider.displaySize(role)).intersection(clientRect);
			java.awt.Rectangle largestRect = new java.awt.Rectangle(origin,
					provider.largestSize(role));
			java.awt.Rectangle sourceToPaint = displayRect
					.intersection(clientRect);
			if (sourceToPaint.isEmpty()) {
				paintBackground(gc, swtClient, null);
				return;
			}
			java.awt.Rectangle awtClient = SwtGeometryUtil.rectSwt2Awt(swtClient);
			// Tiles are requested for the damaged area relative to the current origin.
			ITileList list = provider.requestTiles(this.adapter, role,
					awtClient, origin.getLocation());
			if (list == null) {
				assert(false);
				return;
			}
			// When the list asks for a background, the plain colour goes only around the image and
			// the checker pattern goes under it, so transparent tile pixels show the checker;
			// otherwise the plain colour surrounds displayRect.
			if (list.shouldPaintBackground()) {
				paintBackground(gc, swtClient, sourceToPaint);
				paintCheckedBackground(gc, sourceToPaint);
			} else
				paintBackground(gc, swtClient, displayRect);
			paintImage(gc, list);
		} catch (Throwable e) {
			LOG.error("Error painting image " + this, e);
		}
	}

	/**
	 * Fills target minus source with the widget background: the strips above and below span the
	 * full target width, while the left and right strips cover only the source's rows, at most the
	 * target height. A null source, or one lying wholly outside the target, fills the whole
	 * target. Canvases with the transparent style draw nothing here, and the GC background is
	 * restored afterwards.
	 */
	private void paintBackground(GC gc, Rectangle target,
			java.awt.Rectangle source) {
		if ((getStyle() & SWT.TRANSPARENT) != 0) {
			return;
		}
		Color backup = gc.getBackground();
		gc.setBackground(getBackground());
		if (source == null) {
			gc.fillRectangle(target);
		} else {
			// Calculate the difference and paint it with
			// background.
			int targetEndY = target.y + target.height;
			int targetEndX = target.x + target.width;
			int sourceEndY = source.y + source.height;
			int sourceEndX = source.x + source.width;
			int minHeight;
			if (sourceEndX < 0 || sourceEndY < 0 || source.x > targetEndX
					|| source.y > targetEndY) {
				gc.fillRectangle(target);
				return;
			} else
				minHeight = Math.min(target.height, source.height);
			source.x = Math.max(0, source.x);
			source.y = Math.max(0, source.y);
			// top
			if (target.y < source.y)
				gc.fillRectangle(target.x, target.y, target.width, source.y);
			// left
			if (target.x < source.x)
				gc.fillRectangle(target.x, source.y, source.x, minHeight);
			// bottom
			if (targetEndY > sourceEndY)
				gc.fillRectangle(target.x, sourceEndY, target.width, targetEndY
						- sourceEndY);
			// right
			if (targetEndX > sourceEndX)
				gc.fillRectangle(sourceEndX, source.y, targetEndX - sourceEndX,
						minHeight);
		}
		gc.setBackground(backup);
	}

	/**
	 * Repeats imageCB on a grid aligned to multiples of the cell size, so the pattern stays fixed
	 * in client coordinates. With 16-pixel cells and target.x 20, the first column starts at 16
	 * and copies from cell offset 4 with width 12, and the next starts at 32 at full width; the
	 * last column and row are cut at the target's edges.
	 */
	private void paintCheckedBackground(GC gc, java.awt.Rectangle target) {
		if ((getStyle() & SWT.TRANSPARENT) != 0) {
			return;
		}
		if (!DRAW_CHECKERED_BG)
			return;
		Rectangle cellRect = imageCB.getBounds();
		int startXon = (target.x / cellRect.width) * cellRect.width;
		int startYon = (target.y / cellRect.height) * cellRect.height;
		int stopXon = target.x + target.width;
		int stopYon = target.y + target.height;
		for (int yTile = startYon; yTile < stopYon; yTile += cellRect.height) {
			int yTarget = yTile < target.y ? target.y : yTile;
			int hTarget = yTile + cellRect.height > stopYon ? stopYon
					- yTarget : cellRect.height - (yTarget - yTile);
			for (int xTile = startXon; xTile < stopXon; xTile += cellRect.width) {
				int xTarget = xTile < target.x ? target.x : xTile;
				int wTarget = xTile + cellRect.width > stopXon ? stopXon
						- xTarget : cellRect.width - (xTarget - xTile);
				gc.drawImage(imageCB, xTarget - xTile, yTarget - yTile,
						wTarget, hTarget, xTarget, yTarget, wTarget, hTarget);
			}
		}
	}

	/**
	 * Each tile's raster becomes SWT ImageData wrapped in a temporary Image, and the tile's image
	 * rectangle is drawn into its context rectangle; the Image is disposed even if drawing fails.
	 * A tile without a raster is filled with the GC's current background. The Area collects drawn
	 * rectangles only to log repeats, and the raster checks only log. Returns the nanoseconds
	 * spent converting rasters.
	 */
	protected long paintImage(GC gc, ITileList tRequest) {
		long tColorConvert = 0L;
		Area check = new Area();
		while (tRequest.hasNextTile()) {
			Tile tile = tRequest.nextTile();
			java.awt.Rectangle iRect = tile.getRectImage();
			java.awt.Rectangle cRect = tile.getRectContext();
			Raster raster = tile.getRaster();
			if (check.contains(cRect))
				LOG.warn(new ToString()
						.append("Already painted rect ", cRect)
						.append(" in ", check)
						.append("on context", tRequest.context()).toString());
			check.add(new Area(cRect));
			if (raster != null) {
				java.awt.Rectangle rasterRect = new java.awt.Rectangle(
						raster.getWidth(), raster.getHeight());
				if (iRect.isEmpty())
					LOG.warn(new ToString()
							.append("Empty tile rect", iRect)
							.append(" on context", tRequest.context())
							.toString());
				else if (!rasterRect.contains(iRect))
					LOG.warn(new ToString()
							.append("Currect tile image rect", iRect)
							.append(" out of image", rasterRect)
							.append(" on context", tRequest.context())
							.toString());
			}
			if (raster != null) {
				ColorModel colorModel = tile.getColorModel();
				long startTime = System.nanoTime();
				ImageData imgData = AwtToSwtImageConverter
						.rasterToImageData(raster, colorModel);
				tColorConvert += (System.nanoTime() - startTime);
				Image image = new Image(this.getDisplay(), imgData);
				try {
					gc.drawImage(image, iRect.x, iRect.y, iRect.width,
							iRect.height, cRect.x, cRect.y, cRect.width,
							cRect.height);
				} finally {
					image.dispose();
				}
			} else {
				gc.fillRectangle(cRect.x, cRect.y, cRect.width, cRect.height);
			}
		}
		return tColorConvert;
	}

	private void redrawDeferredTiles(final ITileList tiles) {
		// Redraws the canvas areas of tiles whose rendering completed
		// asynchronously.
		try {
			if (isDisposed())
				return;
			while (tiles.hasNextTile()) {
				Tile t = tiles.nextTile();
				// The tile's context rectangle is computed against the origin at redraw time, not
				// at request time, so scrolling in between is respected; empty results are
				// skipped.
				java.awt.Rectangle rectConverted = t.getRectContext(origin);
				if (rectConverted.isEmpty()) {
					if (LOG.isInfoEnabled())
						LOG.info("--- Not used " + role + ", tile=" + t);
					continue;
				}
				if (LOG.isInfoEnabled())
					LOG.info(new ToString().append(
							"*** Repaint " + this + ", tile=" + t).append(
							", rectConverted", rectConverted).toString());
				// The final true also redraws child controls that overlap the area.
				redraw(rectConverted.x, rectConverted.y, rectConverted.width,
						rectConverted.height, true);
			}
		} catch (RuntimeException e) {
			LOG.error("Deferred redraw failed " + this, e);
		}
	}

	/**
	 * The previous border is disposed when it is replaced, so the canvas owns each border it is
	 * given.
	 */
	public final void setBorder(Border border) {
		if (this.border != null) {
			this.border.dispose();
		}
		this.border = border;
	}

	final void setImageFacade(IImageFacade facade) {
		assert facade != null;
		this.imgFacade = facade;
	}

	/**
	 * Clamps the request to originLimits, scrolls the existing pixels by the difference instead of
	 * repainting everything, and stores the new origin only after scrolling. It returns false
	 * without scrolling when the clamped point equals the current origin, which lets callers skip
	 * further redraws. For limits -600..0 with origin x 0, a request of -700 gives -600 and a
	 * 600-pixel scroll to the left.
	 */
	public final boolean setOrigin(int x, int y) {
		Insets limits = originLimits();
		int gotNewX = x, gotNewY = y;
		// adjusting new origin to limits and using that new origin to scroll
		if (gotNewX > limits.right)
			gotNewX = limits.right;
		else if (gotNewX < limits.left)
			gotNewX = limits.left;
		if (gotNewY > limits.bottom)
			gotNewY = limits.bottom;
		else if (y < limits.top)
			gotNewY = limits.top;
		if (gotNewX == origin.x && gotNewY == origin.y)
			return false;
		int deltaX = gotNewX - origin.x;
		int deltaY = gotNewY - origin.y;
		Dimension size = largestSize();
		scroll(deltaX, deltaY, 0, 0, size.width, size.height, false);
		origin.x = gotNewX;
		origin.y = gotNewY;
		return true;
	}

	public final void setOrigin(Point origin) {
		setOrigin(origin.x, origin.y);
	}

	/**
	 * The listener is detached from the old provider before it is attached to the new one, and
	 * null simply clears the provider. Passing the current provider again only logs a warning,
	 * silently when it is null, so the listener is never registered twice.
	 */
	final void setProvider(IImageRenderProvider provider) {
		if (this.provider == provider) {
			if (provider != null)
				LOG.warn("RenderProvider is not changed " + provider);
			return;
		}
		disposeProvider();
		this.provider = provider;
		if (provider != null) {
			provider.addTileListener(role, adapter);
		}
	}

	/**
	 * A bar shows only when the image exceeds the client in that direction, and the vertical bar
	 * is left alone while the owner shows a common one. Steps are 1% of the client and a page is
	 * the client extent. A 400-wide client and a 1000-wide image give maximum 1000 and thumb 400,
	 * so the selection runs from 0 to 600.
	 */
	public void sizeScrollBars() {
		ScrollBar sbarHorz = getHorizontalBar();
		ScrollBar sbarVert = getVerticalBar();
		if (sbarHorz == null || sbarVert == null)
			return;
		if (!hasImage()) {
			sbarHorz.setVisible(false);
			sbarVert.setVisible(false);
			return;
		}
		Dimension dLargestSize = largestSize();
		if (GeomUtil.isEmpty(dLargestSize)) {
			return;
		}
		Rectangle rClient = getClientArea();
		sbarHorz.setVisible(rClient.width < dLargestSize.width);
		if (!ownerSB.isCommonScrollBarVisible()) {
			sbarVert.setVisible(rClient.height < dLargestSize.height);
		}
		sbarHorz.setIncrement((int) (rClient.width / 100.f));
		sbarHorz.setPageIncrement(rClient.width);
		sbarVert.setIncrement((int) (rClient.height / 100.f));
		sbarVert.setPageIncrement(rClient.height);
		sbarHorz.setMaximum(dLargestSize.width);
		sbarVert.setMaximum(dLargestSize.height);
		sbarHorz.setThumb(Math.min(dLargestSize.width, rClient.width));
		sbarVert.setThumb(Math.min(dLargestSize.height, rClient.height));
		int nSWidthMax = dLargestSize.width - rClient.width;
		int nSHeightMax = dLargestSize.height - rClient.height;
		// repair current selections in the case of switching off
		int nHSelection = sbarHorz.getSelection();
		int nVSelection = sbarVert.getSelection();
		// When the image now fits, leaving no scroll range, a selection at or past that range is
		// reset to 0 so the image returns to the top-left.
		if (nHSelection >= nSWidthMax && nSWidthMax <= 0)
			nHSelection = 0;
		if (nVSelection >= nSHeightMax && nSHeightMax <= 0)
			nVSelection = 0;
		// The origin is the negated scroll position, so selection 150 becomes origin -150; the
		// move goes through the image facade.
		getImageFacade().moveImage(-nHSelection, -nVSelection);
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " " + role;
	}

	/**
	 * A single object takes both SWT paint events and tile-completion callbacks, routing them to
	 * paint and, on the UI thread, to redrawDeferredTiles.
	 */
	private class Adapter implements ITileListener, PaintListener {

		@Override
		public void paintControl(PaintEvent e) {
			paint(e.gc);
		}

		// The redraw is dispatched to the UI thread.
		@Override
		public void processTilesComplete(final ITileList tiles) {
			final Display display = UIUtil.display();
			display.asyncExec(new Runnable() {

				@Override
				public void run() {
					// skip if the display was disposed meanwhile
					if (display.isDisposed())
						return;
					redrawDeferredTiles(tiles);
				}
			});
		}

		@Override
		public String toString() {
			return "Adapter: " + ImageCanvasBase.this.toString();
		}
	}
}
