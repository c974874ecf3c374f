/*
 * An SWT canvas that turns mouse, keyboard, wheel, resize and scroll bar events into calls on the
 * inherited image facade: moves of the image origin, zoom steps and canvas-size notices. A single
 * inner handler is registered for all of these events. Before each move it reads the current
 * origin through getOrigin, so every move is an offset from where the image now sits. A drag
 * starts on a left-button press, which records the last point and shows a pan cursor. Mouse moves
 * then pan while that point is set, and a left-button release ends the drag.
 */
package com.garmedor.image.internal.ui;

import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.script.Role;
import com.deltopia.ui.swt.IVerticalScrollBarOwner;

import java.awt.Dimension;
import java.awt.Point;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ScrollBar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


public class ImageCanvas extends ImageCanvasBase {
	
    private static final Logger LOG = LoggerFactory.getLogger(ImageCanvas.class);
    
	/**
	 * Built lazily from a cached image on a left press. Both mouseUp and dispose release it and
	 * set it back to null.
	 */
	private Cursor panCursor=null;
	
	
	public ImageCanvas(Composite parent, Role role, int style, IVerticalScrollBarOwner ownerSB) {
		// Whatever style the caller passes, both scroll bars are always added, because the
		// constructor hooks their selection listeners.
		super(parent, role, style | SWT.V_SCROLL | SWT.H_SCROLL | SWT.NO_BACKGROUND, false, ownerSB);		
		setBackground(getDisplay().getSystemColor(SWT.COLOR_BLUE));
		final EventHandler evHandler = new EventHandler();
		addMouseListener(evHandler);
		addMouseMoveListener(evHandler);
		addMouseWheelListener(evHandler);
		addKeyListener(evHandler);
		addControlListener(evHandler);
		getHorizontalBar().addSelectionListener(evHandler);
		getVerticalBar().addSelectionListener(evHandler);
	}
	

	@Override
	public void dispose() {
		if (panCursor!=null) {
			panCursor.dispose();
			panCursor=null;
		}
		super.dispose();
	}
	
	/**
	 * True when there is no image, or when the role's display size fits the client area in both
	 * dimensions. For example, 800x600 fits a 1024x768 area, but 1100x600 does not.
	 */
	public boolean isImageFitting() {
		if (!hasImage()) return true;
		final Dimension scaledImageSize = imageProvider().displaySize(this.role);
	    final Rectangle clientArea = getClientArea();
	    if (scaledImageSize.width<=clientArea.width && scaledImageSize.height<=clientArea.height) return true;
	    else return false;
	}
	

	@SuppressWarnings("unused")
	private class EventHandler implements MouseListener, MouseMoveListener, KeyListener, MouseWheelListener,
								ControlListener, SelectionListener {

		private static final boolean TRACE=false;
		
		private static final int MOVE_AMOUNT = 30;
		private Cursor oldCursor=null;
		private Point ptLast=null;


		@Override
		public void controlResized(ControlEvent ev)  {
			// The resize notice is forwarded only once a facade exists.
			if (getImageFacade()!=null) getImageFacade().canvasSizeChanged();
		}
		@Override
		public void controlMoved(ControlEvent ev) {}
		
		
		@Override
		public void keyPressed(KeyEvent ev) {
			int dx=0, dy=0;
			int zoomDir=0;
			final char c = ev.character;
			switch(ev.keyCode) {
				// The offset is added to the origin, so it runs opposite to the arrow. Right arrow
				// at origin (0,0) asks for a move to (-30,0).
				case SWT.ARROW_RIGHT: dx=-MOVE_AMOUNT; break;
				case SWT.ARROW_LEFT:  dx=+MOVE_AMOUNT; break;
				case SWT.ARROW_UP:    dy=+MOVE_AMOUNT; break;
				case SWT.ARROW_DOWN:  dy=-MOVE_AMOUNT; break;  
			}
			// The '+', '-' and 'r' characters are checked only when no arrow key matched. Setting
			// doit to false cancels further handling of the key.
			if (dx==0 && dy==0) {
				if (c=='+') zoomDir=+1;
				else if (c=='-') zoomDir=-1;
				if (zoomDir!=0) {
					ev.doit=false;
					if (zoomDir==+1) getImageFacade().zoomIn(true);
					else getImageFacade().zoomIn(false);
				} else if (c=='r') {
					redraw();
				}
			} else {
				ev.doit=false;
				Point imageOrigin=getOrigin();
				getImageFacade().moveImage(imageOrigin.x+dx,imageOrigin.y+dy);
			}
		}
		@Override
		public void keyReleased(KeyEvent ev) {}

		@Override
		public void mouseDoubleClick(MouseEvent ev) {
			// With MOD1 held, a left double-click zooms to actual size. Without it, the origin
			// goes back to (0,0).
			if (ev.button==1) {
				if ((ev.stateMask & SWT.MOD1) != 0) {
					getImageFacade().zoomTo(Zoom.ACTUAL_SIZE);
				} else {
					getImageFacade().moveImage(0,0);
				}
			}
		}
		@Override
		public void mouseDown(MouseEvent ev) {
			setFocus();
			// Saving the current cursor lets mouseUp restore it when the drag ends.
			if (ev.button==1 && hasImage()) {
				oldCursor=getCursor();
				if (panCursor==null) {
					ImageData cursorData=ImageCache.getImage(ImageConst.PANNER_CURSOR).getImageData();
					panCursor=new Cursor(getDisplay(), cursorData, 0,0);
				}
				setCursor(panCursor);
				ptLast=new Point(ev.x, ev.y);

			}
		}
		@Override
		public void mouseUp(MouseEvent ev) {
			if (ev.button==1) {
				
				setCursor(oldCursor);
				if (panCursor!=null) {
					panCursor.dispose();
					panCursor=null;
				}
				// With ptLast cleared, mouseMove stops panning.
				ptLast=null;
				
			}
		}
		
		@Override
		public void mouseMove(MouseEvent ev) {
			if (ptLast!=null) {
				Point imagePoint=getOrigin();
				// Origin (-50,-20) with the last point (100,100) and the pointer now at (110,95)
				// gives a move to (-40,-25). Updating ptLast makes the next delta relative to this
				// event.
				imagePoint.x+=ev.x-ptLast.x;
				imagePoint.y+=ev.y-ptLast.y;
				getImageFacade().moveImage(imagePoint.x, imagePoint.y);
				ptLast.x=ev.x;
				ptLast.y=ev.y;
			}
			
			
		}

		@Override
		public void mouseScrolled(MouseEvent ev) {
			setFocus();
			// With MOD1, a positive count zooms in and a negative one zooms out. Otherwise the
			// image moves only if MOD2 is held, and then only horizontally. Count 3 with increment
			// 10 shifts x by 30.
			if ((ev.stateMask & SWT.MOD1) != 0) {
				if (ev.count!=0) getImageFacade().zoomIn(ev.count>0);
			} else {
			    final Point imagePoint = getOrigin();
				final int scrollDelta = ev.count * ownerSB.verticalScrollBar().getIncrement();
				if ((ev.stateMask & SWT.MOD2) != 0) {
					getImageFacade().moveImage(imagePoint.x + scrollDelta, imagePoint.y);
				}
			}
		}
		
		/**
		 * The selection is negated to give that axis's origin, and the other axis is kept. A
		 * horizontal selection of 120 moves the image to (-120, y).
		 */
		private void scroll(ScrollBar sb) {
			if (!hasImage()) return;
			final boolean horizontal = sb==getHorizontalBar();
		    final Point imagePoint = getOrigin();
		    final int selection = sb.getSelection();
		    if (horizontal) getImageFacade().moveImage(-(selection), imagePoint.y);
		    else getImageFacade().moveImage(imagePoint.x, -(selection));
		}
		
		@Override
		public void widgetDefaultSelected(SelectionEvent ev) {
		}

		@Override
		public void widgetSelected(SelectionEvent ev) {
		    if (ev.widget instanceof ScrollBar) scroll((ScrollBar)ev.widget);
		}
	}
}
