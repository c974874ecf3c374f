package com.garmedor.image.internal;

import java.awt.Dimension;
import java.awt.image.ColorModel;
import java.awt.image.SampleModel;

/**
 * Descriptor of a full-resolution image, as read from the image header.
 */
public final class ImageInfo
{
	public final ImageStoreFormat format;
	/** number of frames; -1 when the reader cannot tell without a full scan */
	public final int frames;
	public final int width;
	public final int height;
	public final ColorModel colorModel;
	public final SampleModel sampleModel;

	/**
	 * @throws NullPointerException if format, colorModel or sampleModel is null
	 * @throws IllegalArgumentException if width or height is not positive
	 */
	public ImageInfo(ImageStoreFormat format, int frames, int width, int height,
		ColorModel colorModel, SampleModel sampleModel)
	throws NullPointerException, IllegalArgumentException
	{
		// Checked in this order, so the message names the first null argument.
		if (format == null) {
			throw new NullPointerException("format");
		}
		if (colorModel == null) {
			throw new NullPointerException("colorModel");
		}
		if (sampleModel == null) {
			throw new NullPointerException("sampleModel");
		}
		// Zero or negative sizes are refused, so getSize never returns an empty dimension.
		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException("Invalid size " + width + 'x' + height);
		}
		this.format = format;
		// Not checked; -1 means unknown, so callers must not use frames as a count without testing
		// it.
		this.frames = frames;
		this.width = width;
		this.height = height;
		this.colorModel = colorModel;
		this.sampleModel = sampleModel;
	}//ImageInfo()

	/** Scale between the image size and itself; it maps a layer of the image back to its size. */
	public Scale getRatio()
	{ return Scale.create(width, height); }

	/** Returns a new dimension width x height. */
	public Dimension getSize()
	{ return new Dimension(width, height); }

	@Override
	public String toString()
	{
		return new StringBuilder("format=").append(format)
			.append(", frames=").append(frames)
			.append(", size=").append(width).append('x').append(height)
			.append(", colorModel=").append(colorModel)
			.append(", sampleModel=").append(sampleModel)
			.toString();
	}

}//class ImageInfo
