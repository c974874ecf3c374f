package com.garmedor.image.internal.common;

/**
 * Invertible function on integers.
 */
public interface IFunctionInt {

	/**
	 * Get Y by X.
	 * @param x --- x
	 * @return y
	 */
	int getY(int x);

	/**
	 * Get X by Y, the inverse of {@link #getY(int)}.
	 * @param y --- y
	 * @return x
	 */
	int getX(int y);

}
