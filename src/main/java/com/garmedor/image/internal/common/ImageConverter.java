package com.garmedor.image.internal.common;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;

/**
 * Common image converter.
 */
public final class ImageConverter {

	/** Singleton. */
	private ImageConverter() {
		super();
	}

	/**
	 * Convert the image to 8-bits R,G,B component (no indexed).
	 * <p>
	 * After convert you get
	 * <ul>
	 * <li>Color model: {@link ComponentColorModel}</li>
	 * <li>Color space: {@link java.awt.color.ColorSpace#CS_sRGB}</li>
	 * <li>8-bit for each component, with an alpha component if the original has transparency</li>
	 * <li>Data type: {@link DataBuffer#TYPE_BYTE}</li>
	 * </ul>
	 * <p>
	 * The method can run in headless mode.
	 *
	 * @param original --- input image
	 * @return a transformation of the original image in 8-bit RGB component model, or the original unchanged if
	 * the transformation is not necessary. Never {@code null}.
	 * @throws NullPointerException if parameter is {@code null}
	 */
	public static final BufferedImage convertTo8BitComponentRGB(BufferedImage original)
			throws NullPointerException {
		// Any one failed check triggers a full redraw: a non-component model, a non-sRGB space, a
		// component that is not 8 bits or a non-byte buffer.
		final ColorModel colorModel = original.getColorModel();
		if (!(colorModel instanceof ComponentColorModel)
				|| !colorModel.getColorSpace().isCS_sRGB()
				|| !ImageUtil.is8BitsColorModel(colorModel)
				|| original.getSampleModel().getDataType() != DataBuffer.TYPE_BYTE) {

			final ColorModel cmNew = ImageUtil.getRGBColorModel(original.getColorModel());
			final WritableRaster rasterNew = cmNew.createCompatibleWritableRaster(
					original.getWidth(), original.getHeight());
			// The premultiplied flag comes from the source, so the new raster stores alpha the
			// same way the original does.
			final BufferedImage imageNew = new BufferedImage(cmNew, rasterNew,
					colorModel.isAlphaPremultiplied(), null);

			Graphics2D graphics = imageNew.createGraphics();
			try {
				// Drawing through Java2D does the colour and bit-depth conversion and needs no
				// screen, so this works in headless mode.
				graphics.drawRenderedImage(original, null);
			} finally {
				graphics.dispose();
			}
			return imageNew;
		}
		// Returns the same instance, so callers must not assume they got a copy they may modify.
		return original;
	}

}
