package com.garmedor.image.internal;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Snapshot of one tile request: the scale from the full-resolution image to context pixels, the
 * area to paint and the canvas origin (both in canvas pixels), the difference threshold and
 * whether the request may cancel pending requests of other images.
 */
public final class Context
{
	private final Scale scale;
	private final Rectangle roi;
	private final Point origin;
	private final int threshold;
	private final boolean canCancelRequests;

	/**
	 * @param scale scale from the full-resolution image to context pixels
	 * @param roi area to paint, in canvas coordinates; copied
	 * @param origin canvas origin at request time; copied
	 * @param threshold difference threshold, 0..255
	 * @param canCancelRequests true if the request may cancel pending requests for other images
	 * @throws NullPointerException if scale, roi or origin is null
	 */
	public Context(Scale scale, Rectangle roi, Point origin, int threshold,
		boolean canCancelRequests)
	throws NullPointerException
	{
		if (scale == null) {
			throw new NullPointerException("scale");
		}
		if (roi == null) {
			throw new NullPointerException("roi");
		}
		if (origin == null) {
			throw new NullPointerException("origin");
		}
		this.scale = scale;
		// The roi and origin are copied so that a caller changing its own rectangle or point later
		// leaves this snapshot unchanged; the getters copy again for the same reason.
		this.roi = new Rectangle(roi);
		this.origin = new Point(origin);
		// Stored as given; the 0..255 range is not checked here.
		this.threshold = threshold;
		this.canCancelRequests = canCancelRequests;
	}//Context()

	/** True if the request may cancel pending requests for other images. */
	public boolean canCancelRequests()
	{ return canCancelRequests; }

	/** Returns a copy of the canvas origin at request time. */
	public Point getOrigin()
	{ return new Point(origin); }

	/** Returns a copy of the area to paint, in canvas coordinates; callers may modify it. */
	public Rectangle getRoi()
	{ return new Rectangle(roi); }

	/** Scale from the full-resolution image to context pixels. */
	public Scale getScale()
	{ return scale; }

	/** Difference threshold, 0..255. */
	public int getThreshold()
	{ return threshold; }

	@Override
	public String toString()
	{
		// Example: roi at 10,20 of 300x200 prints as "roi=10,20 300x200".
		return new StringBuilder("scale=").append(scale)
			.append(", roi=").append(roi.x).append(',').append(roi.y).append(' ')
			.append(roi.width).append('x').append(roi.height)
			.append(", origin=").append(origin.x).append(',').append(origin.y)
			.append(", threshold=").append(threshold)
			.append(", canCancel=").append(canCancelRequests)
			.toString();
	}

}//class Context
