/*
 * Converts rectangles between AWT and SWT in both directions, and copies the outline of an AWT
 * Shape into an SWT Path through static methods on a class that cannot be instantiated.
 */
package com.garmedor.image.internal.common;

import com.garmedor.image.internal.ImageLog;

import java.awt.Shape;
import java.awt.geom.PathIterator;

import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Rectangle;

public final class SwtGeometryUtil {
	/**
	 * no-op constructor
	 */
	private SwtGeometryUtil() {
	}
	
	/**
	 * A null input gives null; otherwise x, y, width and height are copied unchanged.
	 */
	public static Rectangle rectAwt2Swt(java.awt.Rectangle rect) {
		return (rect != null) ? new Rectangle(rect.x, rect.y, rect.width, rect.height) : null;
	}
	
	public static java.awt.Rectangle rectSwt2Awt(Rectangle rect) {
		return (rect != null) ? new java.awt.Rectangle(rect.x, rect.y, rect.width, rect.height) : null;
	}
	
	public static final void pathFromShape(Shape shape, Path path) throws NullPointerException {
		if (path == null) {
            throw new NullPointerException("path");
        }
		// A null transform walks the shape in its own coordinates; a null shape throws here, after
		// the path check.
		PathIterator pathIter = shape.getPathIterator(null);
		// Room for the six coordinates of a cubic segment, which currentSegment may write.
		float coors[] = new float[6];
		while (!pathIter.isDone()) {
			final int segmentType = pathIter.currentSegment(coors);
			// The casts truncate toward zero, so 2.7 becomes 2 and -2.7 becomes -2; SEG_CLOSE
			// ignores both values.
			final int x = (int)coors[0];
			final int y = (int)coors[1];
			switch (segmentType) {
			case PathIterator.SEG_LINETO:
				path.lineTo(x, y);
				break;
			case PathIterator.SEG_MOVETO:
				path.moveTo(x, y);
				break;
			case PathIterator.SEG_CLOSE:
				path.close();
				break;
			// Quadratic and cubic segments are only logged and skipped, so curves are dropped from
			// the path.
			default:
				ImageLog.warn("Not implemented path type: " + segmentType);
				break;
			}
			pathIter.next();
		}
	}
}
