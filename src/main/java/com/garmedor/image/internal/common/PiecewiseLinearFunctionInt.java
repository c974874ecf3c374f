package com.garmedor.image.internal.common;

import com.deltopia.MathUtil;
import com.deltopia.util.logging.ToString;

import java.awt.Point;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Piecewise linear function, integer edition.
 */
public final class PiecewiseLinearFunctionInt implements IFunctionInt {

	/**
	 * Segments, ordered by their end point: each X/Y point is the upper bound of the linear function mapped to it.
	 * So points are ordered by X/Y increased to be segments.
	 */
	private final Map<Point, LinearFunctionInt> segments;

	/**
	 * Constructs a continuous piecewise linear function with at least two vertices.
	 * <p>
	 * First vertice point is the lower point (minimum X) and first of the list of X/Y points.<br>
	 * X/Y coordinates are increased separately, from previous vertice towards the last one.
	 *
	 * @param listPointSegment --- ordered x1, y1, x2, y2, ..., xn, yn to determine n-1 segments
	 *   in array of size 4..* multiple of 2. If the parameter is {@code null}, an exception is thrown.
	 * @throws NullPointerException if the parameter is {@code null}
	 * @throws IllegalArgumentException if size of any array data is bad, not greater than 3 or modulo of 2
	 */
	public PiecewiseLinearFunctionInt(int... listPointSegment)
			throws NullPointerException, IllegalArgumentException {
		super();

		if (listPointSegment == null) {
			throw new NullPointerException("listPointSegment"); //$NON-NLS-1$
		}
		final int arrayLength = listPointSegment.length;
		// Needs at least two x,y pairs and an even count.
		if (arrayLength < 4 || arrayLength / 2 * 2 != arrayLength) {
			throw new IllegalArgumentException("Invalid x,y coordinates"); //$NON-NLS-1$
		}

		// The comparator orders by X; X strictly rises, so this keeps insertion order.
		this.segments = new TreeMap<Point, LinearFunctionInt>(new PointComparator());

		int arrayIndex = 0;
		int previousX = listPointSegment[arrayIndex++];
		int previousY = listPointSegment[arrayIndex++];

		while (arrayIndex < arrayLength) {
			int x = listPointSegment[arrayIndex++];
			int y = listPointSegment[arrayIndex++];

			// Both X and Y must strictly rise, so each segment has a non-zero slope and getX is
			// defined.
			if (x <= previousX || y <= previousY) {
				throw new IllegalArgumentException("Non-increased points "+x+'x'+y); //$NON-NLS-1$
			}

			// Each segment is keyed by its upper end point.
			this.segments.put(new Point(x, y), new LinearFunctionInt(previousX, previousY, x, y));
			previousX = x;
			previousY = y;
		}
	}

	/**
	 * Get the Y by X, or get the X by Y.
	 *
	 * @param input --- value of X or Y
	 * @param findX --- <code>true</code> if the input is Y, so get the X, or <code>false</code> if the input is X, so get the Y
	 * @return value of X if param findX is <code>true</code>, otherwise return Y
	 */
	private int getInternal(int input, boolean findX) {
		int point = 0;
		LinearFunctionInt lfi = null;

		for (Map.Entry<Point, LinearFunctionInt> entry: this.segments.entrySet()) {
			Point p = entry.getKey();
			point = findX ? p.y : p.x;
			lfi = entry.getValue();

			// first segment whose upper bound covers the input; the last one otherwise
			if (input <= point) {
				break;
			}
		}
		return findX ? lfi.getX(input) : lfi.getY(input);
	}

	@Override
	public int getY(int x) {
		return getInternal(x, false);
	}

	@Override
	public int getX(int y) {
		return getInternal(y, true);
	}

	@Override
	public String toString() {
		return new ToString()
			.append("Segments", segments.values()).toString(); //$NON-NLS-1$
	}

	/** Compare Point edition. */
	private static class PointComparator implements Comparator<Point> {

		/**
		 * {@inheritDoc}<p/>
		 * The sort order below works as following:
		 * <ul>
		 * <li>ascending order on X</li>
		 * <li>ascending order on Y for equal X</li>
		 * </ul>
		 */
		@Override
		public int compare(Point p1, Point p2) {
			int c = MathUtil.compare(p1.x, p2.x);
			if (c == 0) {
				c = MathUtil.compare(p1.y, p2.y);
			}
			return c;
		}

	}

}
