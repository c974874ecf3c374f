/*
 * Orders rendered images by width, height or both, as chosen by a bit mask. Width is compared
 * first unless MASK_PRIORITY_HEIGHT puts height first, and the other enabled dimension only breaks
 * ties. MASK_DESCENDING reverses the size order, and MASK_ALLOW_NULL sorts nulls last instead of
 * throwing.
 */
package com.garmedor.image.internal;

import com.deltopia.MathUtil;

import java.awt.image.RenderedImage;
import java.util.Comparator;

public class ComparatorSize<T extends RenderedImage>
implements Comparator<T>
{
	public static final int MASK_ALLOW_NULL = 0x10;
	/** largest first */
	public static final int MASK_DESCENDING = 0x8;
	public static final int MASK_HEIGHT = 0x2;
	public static final int MASK_PRIORITY_HEIGHT = 0x4;
	public static final int MASK_WIDTH = 0x1;
	private static final int MASK_ALL = MASK_WIDTH | MASK_HEIGHT | MASK_PRIORITY_HEIGHT
		| MASK_DESCENDING | MASK_ALLOW_NULL; 
	private final int mask;

	public ComparatorSize(int mask)
	{
		// Any bit outside the five flags throws; for example 0x20 is rejected. A mask of 0 is
		// accepted and makes every pair of non-null images compare equal.
		if ((mask & ~MASK_ALL) != 0) {
			throw new IllegalArgumentException("Invalid mask: " + mask);
		}
		this.mask = mask;
	}

	public int compare(T image, T other)
	{
		if (isSet(MASK_ALLOW_NULL)) {
			if (image == null) {
				return (other != null) ? 1 : 0;
			}
			else if (other == null) {
				return -1;
			}
		}
		else {
			if (image == null) {
				throw new NullPointerException("image2");
			}
			else if (other == null) {
				throw new NullPointerException("image2");
			}
		}
		int result = 0;
		// With MASK_WIDTH|MASK_HEIGHT, images of 100x50 and 100x80 have equal widths, so their
		// heights decide.
		if (isSet(MASK_PRIORITY_HEIGHT)) {
			if (isSet(MASK_HEIGHT)) {
				result = MathUtil.compare(image.getHeight(), other.getHeight());
			}
			if ((result == 0) && isSet(MASK_WIDTH)) {
				result = MathUtil.compare(image.getWidth(), other.getWidth());
			}
		}
		else  {
			if (isSet(MASK_WIDTH)) {
				result = MathUtil.compare(image.getWidth(), other.getWidth());
			}
			if ((result == 0) && isSet(MASK_HEIGHT)) {
				result = MathUtil.compare(image.getHeight(), other.getHeight());
			}
		}
		// The reversal is applied only to size results, so nulls stay last in descending order
		// too.
		if ((result != 0) && isSet(MASK_DESCENDING)) {
			result = -result;
		}
		return result;
	}//compare()

	private boolean isSet(int flag)
	{
		if ((mask & flag) != 0) {
			return true;
		}
		return false;
	}//isSet()

}//class ComparatorSize
