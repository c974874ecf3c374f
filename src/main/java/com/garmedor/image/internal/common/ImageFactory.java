package com.garmedor.image.internal.common;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Factory for creating new image.
 */
public final class ImageFactory {

	/** Default graphics configuration for optimizing images. */
	private static GraphicsConfiguration DEFAULT_CONFIGURATION;
	static {
		// Resolved once at class load; in headless mode there is no screen device to ask.
		final GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		if (!ge.isHeadlessInstance()) {
			DEFAULT_CONFIGURATION = ge.getDefaultScreenDevice().getDefaultConfiguration();
		} else {
			DEFAULT_CONFIGURATION = null;
		}
	}

	/** Singleton. */
	private ImageFactory() {
		super();
	}

	/**
	 * Get a grayscale image in {@code DataType.TYPE_BYTE}.
	 * @param width --- width of the image
	 * @param data --- image data of size N*width, N is image height
	 * @return new {@link BufferedImage} in 8-Bit grayscale
	 * @throws NullPointerException if a parameter is {@code null}
	 * @throws IllegalArgumentException if the {@code data} length is not modulo of width
	 */
	public static BufferedImage createGrayscale(int width, byte[] data)
			throws NullPointerException, IllegalArgumentException {

		// Integer division: 10 bytes at width 4 gives height 2, and 2*4 != 10 rejects the trailing
		// bytes. A width of zero throws ArithmeticException here.
		final int height = data.length / width;
		if (height <= 0 || height * width != data.length) {
			throw new IllegalArgumentException(new StringBuilder()
					.append("Invalid input data=").append(data.length)
					.append(" width=").append(width)
					.toString());
		}
		final ColorSpace colorSpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);
		final int[] bits = {8};
		final ColorModel cm = new ComponentColorModel(colorSpace, bits, false, true, Transparency.OPAQUE,
				DataBuffer.TYPE_BYTE);

		final WritableRaster raster = Raster.createWritableRaster(
				cm.createCompatibleSampleModel(width, height),
				new DataBufferByte(data, width * height), null);

		return new BufferedImage(cm, raster, false, null);
	}

	/**
	 * Get an indexed image, using provided data.
	 *
	 * @param size --- size of the image
	 * @param palette --- cluster of RGB color, each for 1 index
	 * @param indices --- index color data of length N*width, N is image height
	 * @param transparentKey - index of the palette to define transparency, or -1 if no transparency
	 * @return an indexed image
	 * @throws IllegalArgumentException if a parameter has invalid value: empty, not matched in well-formatted length/size/data
	 * @throws NullPointerException if a parameter is {@code null}
	 */
	public static final BufferedImage createIndexColor(
			Dimension size,
			int[] palette, byte[] indices, int transparentKey)
			throws IllegalArgumentException {

		if (indices.length <= 0) {
			throw new IllegalArgumentException("Empty data"); //$NON-NLS-1$
		}
		// The model below is built for exactly 256 entries with 8-bit indices, so each byte value
		// has a colour.
		if (palette.length != 256) {
			throw new IllegalArgumentException("Non 256 colors palette "+palette.length); //$NON-NLS-1$
		}
		// No overflow check: width*height is int arithmetic.
		if (size.width * size.height != indices.length) {
			throw new IllegalArgumentException("Invalid size: "+size+" for length="+indices.length); //$NON-NLS-1$
		}

		// A transparentKey of -1 gives no transparent index.
		final ColorModel colorModel = new IndexColorModel(8, 256, palette, 0, false, transparentKey, DataBuffer.TYPE_BYTE);

		final WritableRaster raster = Raster.createWritableRaster(
				colorModel.createCompatibleSampleModel(size.width, size.height),
				new DataBufferByte(indices, size.width * size.height, 0),
				new Point(0, 0));

		return new BufferedImage(colorModel, raster, false, null);
	}

	/**
	 * Create an optimized {@link BufferedImage}.
	 *
	 * @param width --- width
	 * @param height --- height
	 * @param transparency --- {@link Transparency}
	 * @return a new image, never {@code null}
	 */
	public static BufferedImage createOptimized(int width, int height, int transparency) {

		final BufferedImage image;
		if (DEFAULT_CONFIGURATION != null) {
			// A screen-compatible image avoids conversion when drawing; the transparency value is
			// passed on as given.
			image = DEFAULT_CONFIGURATION.createCompatibleImage(width, height, transparency);
		} else {
			int imageType;
			switch (transparency) {
				case Transparency.OPAQUE:
					imageType = BufferedImage.TYPE_INT_RGB;
					break;
				case Transparency.BITMASK:
				case Transparency.TRANSLUCENT:
					imageType = BufferedImage.TYPE_INT_ARGB;
					break;
				// Only the three Transparency constants are accepted in headless mode.
				default:
					throw new IllegalArgumentException("transparency type: "+transparency); //$NON-NLS-1$
			}
			image = new BufferedImage(width, height, imageType);
		}
		return image;
	}

}
