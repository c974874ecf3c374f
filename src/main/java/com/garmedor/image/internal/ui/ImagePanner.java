/*
 * Shows a thumbnail of one role's image in a small canvas, with a frame around the part that is
 * visible in the main view. Dragging inside the frame pans the main image. Dragging elsewhere
 * moves the panner within its parent, and releasing over the close button hides it. MouseHandler
 * and paint share the panning flag and rcProject: while dragging, paint draws rcProject with the
 * yellow outline, and on release its position is scaled back to image coordinates and passed to
 * moveImage. closer is only created in setSize, so a size must be set before painting or mouse
 * input.
 */
package com.garmedor.image.internal.ui;

import com.garmedor.image.internal.common.Border;
import com.garmedor.image.internal.common.BorderDoubleLine;
import com.garmedor.image.internal.common.SwtGeometryUtil;
import com.garmedor.script.Role;
import com.deltopia.ui.swt.CloseRenderer;
import com.deltopia.ui.swt.IVerticalScrollBarOwner;
import com.deltopia.util.Const;

import java.awt.Point;
import java.awt.Rectangle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.widgets.Composite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thumbnail overview of image in viewport. Interactive panel.
 */
public class ImagePanner extends ImageCanvasBase {

	private static final Logger LOG = LoggerFactory
			.getLogger(ImagePanner.class);

	/**
	 * Becomes false when the alpha probe in the constructor throws, and then paint skips the
	 * translucent shading.
	 */
	boolean canAlpha = true;

	CloseRenderer closer;

	private final MouseHandler onMouse;

	private Border outlineMove;

	private Border outlineStill;

	private boolean panning = false;

	// Projection rectangle in canvas coordinates
	private Rectangle rcProject = new Rectangle(0, 0, 0, 0);

	public ImagePanner(Composite parent, Role role, int style,
			IVerticalScrollBarOwner owner) {
		super(parent, role, style, true, owner);
		// The still frame alternates black and white, and the frame shown while dragging
		// alternates black and yellow.
		outlineStill = new BorderDoubleLine(getDisplay(), SWT.COLOR_BLACK, SWT.COLOR_WHITE, 0, 0);
		outlineMove = new BorderDoubleLine(getDisplay(), SWT.COLOR_BLACK, SWT.COLOR_YELLOW, 0, 0);

		onMouse = new MouseHandler();
		addMouseListener(onMouse);
		addMouseMoveListener(onMouse);
		addMouseTrackListener(onMouse);

		// Probes alpha support by setting alpha on a temporary GC and restoring it. The GC is
		// disposed whether or not the probe throws.
		GC gc = null;
		try {
			gc = new GC(ImagePanner.this);
			int savedAlpha = gc.getAlpha();
			gc.setAlpha(80);
			gc.setAlpha(savedAlpha);
		} catch (SWTException e) {
			canAlpha = false;
			LOG.error("No alpha support: ", e); //$NON-NLS-1$
		} finally {
			if (gc != null)
				gc.dispose();
		}
	}

	/** Return projection bounds in canvas coordinates */
	private Rectangle computeProjectionBounds() {
		// The local rcProject hides the field. The provider's visible rectangle is shifted by the
		// canvas origin and clipped to the client rectangle, so it is empty when nothing overlaps.
		Rectangle rcProject = imageProvider().getVisibleRect(role);
		Point p = getOrigin();
		rcProject.translate(p.x, p.y);
		rcProject = rcProject.intersection(getClientRect());
		if (LOG.isDebugEnabled()) {
			LOG.debug("Projection " + rcProject);
		}
		return rcProject;
	}

	@Override
	public void dispose() {
		// The outlines hold display resources, so they are disposed and set to null, which keeps a
		// second dispose call harmless.
		super.dispose();
		if (outlineStill != null) {
			outlineStill.dispose();
			outlineStill = null;
		}
		if (outlineMove != null) {
			outlineMove.dispose();
			outlineMove = null;
		}
	}

	@Override
	IImageRenderProviderPanner imageProvider() {
		return (IImageRenderProviderPanner) super.imageProvider();
	}

	/**
	 * Moves the panner by dx,dy, clamped so it stays inside the parent's client area. With a
	 * parent 500 wide, a panner 100 wide at x=380 and dx=50, x becomes min(430, 400)=400. If the
	 * panner is wider than the parent, max wins and x becomes the parent's left edge.
	 */
	public void move(int dx, int dy) {
		org.eclipse.swt.graphics.Rectangle rcParentSwt = getParent()
				.getClientArea();
		Rectangle rcParent = SwtGeometryUtil.rectSwt2Awt(rcParentSwt);
		if (rcParent.isEmpty()) {
			return;
		}
		org.eclipse.swt.graphics.Rectangle rcPreviousSwt = getBounds();
		int x = Math.max(rcParent.x,
				Math.min(rcPreviousSwt.x + dx, rcParent.x + rcParent.width
						- rcPreviousSwt.width));
		int y = Math.max(rcParent.y,
				Math.min(rcPreviousSwt.y + dy, rcParent.y + rcParent.height
						- rcPreviousSwt.height));
		// Clamping may cancel the move completely, and then docking is not re-evaluated.
		if (x == rcPreviousSwt.x && y == rcPreviousSwt.y) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Cannot move panner to : " + x + 'x' + y + " canvas=" //$NON-NLS-1$ //$NON-NLS-2$
						+ rcParent + ", panner=" + rcPreviousSwt); //$NON-NLS-1$
			}
			return;
		}
		setLocation(x, y);

		org.eclipse.swt.graphics.Point p = getSize();
		// The dock point is the bottom-right spot, with 15 pixels left free at the bottom. For a
		// parent of 500x400 and a panner of 100x80 it is (400,305), so the panner docks when x>395
		// and y>300.
		Point dock = new Point(rcParentSwt.width - p.x, rcParentSwt.height - p.y - 15);
		boolean fBottomRight = x > dock.x - 5 && y > dock.y - 5;
		getImageFacade().setDockPanner(fBottomRight);
		if (LOG.isDebugEnabled()) {
			LOG.debug("Move panner to : " + x + 'x' + y + " canvas=" //$NON-NLS-1$ //$NON-NLS-2$
					+ rcParent + ", panner=" + rcPreviousSwt); //$NON-NLS-1$
		}
	}

	@Override
	protected void paint(GC gc) {
		try {

			// Without an image, nothing is painted at all, not even the close button.
			if (!hasImage()) {
				return;
			}

			// Painting order matters: image first, then close button, drag outline, still frame
			// and finally the shading, which is clipped so it leaves the frame's inside clear.
			super.paint(gc);

			closer.drawClose(gc, getDisplay());

			// Show as image moves
			if (panning) {
				if (!rcProject.isEmpty()) {
					outlineMove.paintBorder(this, gc, rcProject);
				}
			}

			Rectangle rcBounds = computeProjectionBounds();
			if (rcBounds.isEmpty()) {
				return;
			}
			outlineStill.paintBorder(this, gc, rcBounds);

			// The image area outside the visible frame is darkened with dark gray at alpha 80.
			// Then the outermost client area outside the image is tinted blue at alpha 30. Regions
			// are disposed in finally, and clipping, background and alpha are restored afterwards.
			if (canAlpha) {
				int savedAlpha = gc.getAlpha();
				Color savedBg = gc.getBackground();

				gc.setAlpha(80);
				gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
				Rectangle rcClip = imageBounds();
				Region r = new Region(getDisplay());
				Region clipLeft = new Region(getDisplay());
				try {
					r.add(rcClip.x, rcClip.y, rcClip.width, rcClip.height);
					r.subtract(rcBounds.x, rcBounds.y, rcBounds.width,
							rcBounds.height);
					gc.setClipping(r);
					gc.fillRectangle(rcClip.x, rcClip.y, rcClip.width,
							rcClip.height);

					org.eclipse.swt.graphics.Rectangle rc = getOutermostClientArea();
					clipLeft.add(rc);
					clipLeft.subtract(rcClip.x, rcClip.y, rcClip.width,
							rcClip.height);
					gc.setAlpha(30);
					gc.setClipping(clipLeft);
					gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_BLUE));
					gc.fillRoundRectangle(rc.x, rc.y, rc.width, rc.height,
							Const.ARC_M.x, Const.ARC_M.y);

				} finally {
					r.dispose();
					clipLeft.dispose();
				}

				gc.setClipping((Region) null);
				gc.setBackground(savedBg);
				gc.setAlpha(savedAlpha);
			}

		} catch (Throwable e) {
			LOG.error("Error painting panner " + this, e); //$NON-NLS-1$
		}
	}

	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);

		// The close button is a 16x16 square 3 pixels from the right edge and 6 from the top:
		// width 200 places it at x=181. It is rebuilt on every resize.
		closer = new CloseRenderer(new org.eclipse.swt.graphics.Rectangle(width - 16
				- 3, 6, 16, 16));
	}

	private class MouseHandler implements MouseListener, MouseMoveListener,
			MouseTrackListener {

		// Mouse offset from left-upper corner of projection rectangle
		private final Point ptOffset = new Point(0, 0);

		// Last mouse position in display coordinates while moving the panner
		private org.eclipse.swt.graphics.Point ptOldLocation = null;

		@Override
		public void mouseDoubleClick(MouseEvent e) {
			// A double-click sends the image back to offset 0,0.
			getImageFacade().moveImage(0, 0);
		}

		@Override
		public void mouseDown(MouseEvent e) {

			// Recomputed on every press, so a drag always starts from the current frame.
			rcProject = computeProjectionBounds();

			if (e.button == 1 && hasImage()) {
				// A press on the close button only marks it HIT. Hiding happens in mouseUp, and
				// the same press may still start a drag.
				if (closer.isInside(new org.eclipse.swt.graphics.Point(e.x, e.y))) {
					closer.setState(CloseRenderer.State.HIT);
					redrawClose();
				}

				if (rcProject.contains(e.x, e.y)) {
					panning = true;
					// ptOffset keeps the grab point inside the frame, so the frame does not jump
					// to the cursor.
					ptOffset.x = e.x - rcProject.x;
					ptOffset.y = e.y - rcProject.y;
				} else {
					// Start moving the panner itself
					ptOldLocation = toDisplay(e.x, e.y);
					if (LOG.isDebugEnabled()) {
						LOG.debug("Start move panner: " + ptOldLocation); //$NON-NLS-1$
					}
				}
			}
		}

		@Override
		public void mouseEnter(MouseEvent e) {
			closer.setState(CloseRenderer.State.NORMAL);
			redrawClose();
		}

		@Override
		public void mouseExit(MouseEvent e) {
			closer.setState(CloseRenderer.State.NONE);
			redrawClose();
		}

		@Override
		public void mouseHover(MouseEvent e) {
		}

		@Override
		public void mouseMove(MouseEvent e) {

			// While panning, only the drawn rectangle follows the mouse; the main image moves
			// once, on mouse up.
			if (panning) {
				rcProject.x = e.x - ptOffset.x;
				rcProject.y = e.y - ptOffset.y;
				redraw();
			} else {
				if (ptOldLocation != null) {
					// Display coordinates are used because the panner moves under the cursor, so
					// widget coordinates would shift with each step.
					org.eclipse.swt.graphics.Point ptNewLocation = toDisplay(e.x, e.y);
					int nMoveX = ptNewLocation.x - ptOldLocation.x;
					int nMoveY = ptNewLocation.y - ptOldLocation.y;
					// A zero delta is ignored, and the reference point advances only when a move
					// is sent.
					if (nMoveX != 0 || nMoveY != 0) {
						ptOldLocation.x = ptNewLocation.x;
						ptOldLocation.y = ptNewLocation.y;
						getImageFacade().movePanner(nMoveX, nMoveY);
					}
				}
			}

			boolean fInside = closer
					.isInside(new org.eclipse.swt.graphics.Point(e.x, e.y));
			CloseRenderer.State oldState = closer.getState();
			// Inside the button, a pressed HIT state is kept, otherwise it becomes HOT. Outside,
			// it becomes NORMAL. It is only redrawn when the state changes.
			CloseRenderer.State newState = fInside ? oldState == CloseRenderer.State.HIT ? CloseRenderer.State.HIT
					: CloseRenderer.State.HOT
					: CloseRenderer.State.NORMAL;
			if (newState != closer.getState()) {
				closer.setState(newState);
				redrawClose();
			}
		}

		@Override
		public void mouseUp(MouseEvent e) {
			// updateMove acts only while panning, so it must run before the flag is cleared.
			updateMove(e);
			panning = false;
			ptOldLocation = null;

			// Close when the button is released over the close button
			if (e.button == 1
					&& closer.isInside(new org.eclipse.swt.graphics.Point(e.x, e.y))) {
				getImageFacade().showPanner(false, true);
			}
		}

		private void redrawClose() {
			org.eclipse.swt.graphics.Rectangle rcClose = closer.bounds();
			redraw(rcClose.x, rcClose.y, rcClose.width, rcClose.height, false);
		}

		private void updateMove(MouseEvent e) {
			if (panning) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Image move from panner: " + e); //$NON-NLS-1$
				}

				// For a frame at (30,20) with origin (10,5), the point becomes (20,15) before
				// dividing by the relative scale. The negated result is the image offset.
				Point ptProject = rcProject.getLocation();
				Point origin = getOrigin();

				ptProject.translate(-origin.x, -origin.y);

				// Scale the projection position back to image coordinates
				Point pNew = imageProvider().getRelativeScale(role)
						.divide(ptProject);
				getImageFacade().moveImage(-pNew.x, -pNew.y);
			}
		}
	}
}
