package com.garmedor.image.internal.common;

/**
 * Linear function <code>Y = slope * X + interceptY</code>.
 * Integer edition.
 */
public final class LinearFunctionInt implements IFunctionInt {

	/** slope = (y2 - y1) / (x2 - x1). */
	private final double slope;
	/** interceptY = Y = slope * X + interceptY. */
	private final double interceptY;

	/**
	 * Construct a Y function using 2 points X/Y.
	 *
	 * @param x1 --- x1
	 * @param y1 --- y1
	 * @param x2 --- x2
	 * @param y2 --- y2
	 * @throws IllegalArgumentException if all X are equal or all Y are equal
	 */
	public LinearFunctionInt(int x1, int y1, int x2, int y2) throws IllegalArgumentException {
		super();

		// Equal Y is rejected too, because getX divides by the slope and a zero slope has no
		// inverse.
		if (x1 == x2 || y1 == y2) {
			throw new IllegalArgumentException("Cannot define linear function from points with same coordinates"  //$NON-NLS-1$
					+ x1 + 'x' + y1 + '/' + x2 + 'x' + y2);
		}

		// Y = slope * X + interceptY => slope = (Y1 - Y2) / (X1 - X2)
		this.slope = (((double)y2 - y1) / (x2 - x1));
		// interceptY = (Y1 - m * X1)
		this.interceptY = y1 - ((slope) * x1);
	}

	/**
	 * Round a value to the nearest int, clamped to the int range.
	 *
	 * @param d --- value
	 * @return rounded value, {@link Integer#MAX_VALUE} or {@link Integer#MIN_VALUE} if out of range
	 * @throws IllegalArgumentException if the value is NaN
	 */
	public static final int fitInIntRange(double d) throws IllegalArgumentException {
		if (Double.isNaN(d)) {
			throw new IllegalArgumentException("NaN value");
		}
		final int value;
		// Compared as long so the bounds are exact doubles; larger values clamp instead of
		// wrapping.
		if (d > ((long)Integer.MAX_VALUE)) {
			value = Integer.MAX_VALUE;
		} else if (d < ((long)Integer.MIN_VALUE)) {
			value = Integer.MIN_VALUE;
		} else {
			value = (int)Math.round(d);
		}
		return value;
	}

	/**
	 * Get slope = (y2 - y1) / (x2 - x1).
	 * @return slope
	 */
	public double getSlope() {
		return slope;
	}

	/**
	 * Get interceptY = Y = slope * X + interceptY.
	 * @return interceptY
	 */
	public double getInterceptY() {
		return interceptY;
	}

	@Override
	public int getY(int x) {
		// always compute with double and round it
		return fitInIntRange(slope * x + interceptY);
	}

	@Override
	public int getX(int y) {
		// always compute with double and round it
		return fitInIntRange((y - interceptY) / slope);
	}

	@Override
	public String toString() {
		return new StringBuilder()
				.append("slope=").append(slope) //$NON-NLS-1$
				.append(", interceptY=").append(interceptY) //$NON-NLS-1$
				.toString();
	}

}
