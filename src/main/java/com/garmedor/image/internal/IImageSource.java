package com.garmedor.image.internal;

import javax.media.jai.PlanarImage;

/**
 * Source of one input image, possibly held at several resolutions.
 */
interface IImageSource
{
	/**
	 * Returns the image or layer that best fits the scale of the context.
	 * @throws IllegalStateException if the source was disposed
	 */
	PlanarImage bestImage(Context context);

	/** Releases the images; bestImage may fail afterwards. */
	void dispose();

	/** Descriptor of the full-resolution image. */
	ImageInfo info();

}//interface IImageSource
