package com.garmedor.image.internal.common;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;

/**
 * Manipulate images: calculators, converters...
 */
public final class ImageUtil {

	/** RGB color model without alpha. */
	private static final ColorModel CM_RGB;
	/** RGB color model with alpha. */
	private static final ColorModel CM_RGBA;
	static {
		final ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);

		// Shared instances; every caller of getRGBColorModel receives the same object.
		CM_RGBA = new ComponentColorModel(cs, new int[]{8, 8, 8, 8},
				true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
		CM_RGB = new ComponentColorModel(cs, new int[]{8, 8, 8},
				false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
	}

	/** Singleton. */
	private ImageUtil() {
		super();
	}

	/**
	 * Computes aspect ratio from dimensions.
	 *
	 * @param width --- width, &gt;= 1 px
	 * @param height --- height, &gt;= 1 px
	 * @return aspect ratio, should be a fraction of X width to 1 Y height
	 * @throws IllegalArgumentException if width or height &lt;=0
	 */
	public static final double calculateRatio(int width, int height) throws IllegalArgumentException {
		if (width <= 0) {
			throw new IllegalArgumentException("Non-positive width: "+width);
		}
		if (height <= 0) {
			throw new IllegalArgumentException("Non-positive height: "+height);
		}
		return ((double)width) / height;
	}

	/**
	 * Checks whether a {@link ColorModel} instance supports alpha.
	 *
	 * @param colorModel The color model to test.
	 * @return <code>true</code> if <code>colorModel</code> supports alpha,
	 * <code>false</code> otherwise.
	 * @throws NullPointerException If <code>colorModel</code> is <code>null</code>.
	 */
	public static final boolean hasTransparency(ColorModel colorModel) {
		if (colorModel == null) {
			throw new NullPointerException("colorModel"); //$NON-NLS-1$
		}
		// BITMASK also counts as transparency.
		return colorModel.getTransparency() != Transparency.OPAQUE;
	}

	/**
	 * Checks whether a {@link ColorModel} instance uses 8-bit samples.
	 *
	 * @param colorModel --- the color model to test.
	 * @return {@code true} if {@code colorModel} uses 8-bit samples, {@code false} otherwise.
	 * @throws NullPointerException if a parameter is <code>null</code>
	 */
	public static final boolean is8BitsColorModel(ColorModel colorModel)
			throws NullPointerException {
		// Alpha is included in the components, so the alpha component must also be 8 bits.
		final int cmpSize = colorModel.getNumComponents();
		for (int i = 0; i < cmpSize; i++) {
			if (colorModel.getComponentSize(i) != 8) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Get a color model in RGB from {@link ColorModel}, <code>Transparency</code>
	 * being same as input.
	 *
	 * @param original color model
	 * @return colorModel color model in RGB
	 */
	public static final ColorModel getRGBColorModel(ColorModel original) {
		final ColorModel cm;
		// Any non-opaque input, BITMASK included, maps to the 8-bit non-premultiplied RGBA model.
		if (original.getTransparency() != Transparency.OPAQUE) {
			cm = CM_RGBA;
		} else {
			cm = CM_RGB;
		}
		return cm;
	}

}
