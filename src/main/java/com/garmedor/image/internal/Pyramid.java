/*
 * Holds the decoded layers of one image in a list sorted widest first and picks the layer that
 * serves a requested scale. addImage rejects layers larger than the base size. It logs, but still
 * accepts, a layer whose size scaled by the info's ratio differs from its own by more than a
 * pixel, then inserts it at its binary-search position. bestImage takes the narrowest layer at
 * least as wide as requested and, with fineScale, rescales it to the exact width. List access is
 * synchronized on the instance.
 */
package com.garmedor.image.internal;

import com.garmedor.image.internal.common.ImageOpUtil;
import com.deltopia.util.logging.ToString;

import java.awt.Dimension;
import java.awt.RenderingHints;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class Pyramid
{
	//Static members

	private static final Logger LOG = LoggerFactory.getLogger(Pyramid.class.getName());

	/**
	 * Orders by width, largest first.
	 */
	private static final Comparator<PlanarImage> COMPARATOR =
		new ComparatorSize<PlanarImage>(ComparatorSize.MASK_WIDTH | ComparatorSize.MASK_DESCENDING);

	private static final String toString(final PlanarImage image)
	{
		return new StringBuilder()
			.append('@')
			.append(System.identityHashCode(image))
			.append(' ')
			.append(image.getWidth())
			.append('x')
			.append(image.getHeight())
			.toString();
	}

	//Instance members

	private final boolean fineScale;

	/**
	 * Must stay sorted by COMPARATOR, because the binary search in addImageImpl relies on that
	 * order.
	 */
	private final List<PlanarImage> images;

	private final ImageInfo imgInfo;

	//Constructors

	Pyramid(final ImageInfo imgInfo) throws NullPointerException
	{
		this(imgInfo, false);
	}

	Pyramid(final ImageInfo imgInfo, final boolean fineScale) throws NullPointerException
	{
		super();

		assert imgInfo != null;

		this.imgInfo = imgInfo;

		this.fineScale = fineScale;

		this.images = new LinkedList<PlanarImage>();
	}

	//Instance functions

	void addImage(final PlanarImage image) throws IllegalArgumentException
	{
		// A layer exactly the base size passes, but one pixel wider or taller throws.
		if (image.getWidth() > this.imgInfo.width || image.getHeight() > this.imgInfo.height)
		{
			throw new IllegalArgumentException("Image too big: " + image);
		}


		final Scale ratio = this.imgInfo.getRatio();

		final Dimension size = ratio.multiply(new Dimension(image.getWidth(), image.getHeight()));

		// A difference of one pixel per side is tolerated to absorb rounding.
		if (Math.abs(size.width-image.getWidth()) > 1 || Math.abs(size.height-image.getHeight()) > 1)
		{
			LOG.warn("Invalid ratio: " + ratio + ", size=" + this.imgInfo.width + 'x' + this.imgInfo.height + " != " + image + ", expected: " + size.width + 'x' + size.height);
		}

		this.addImageImpl(image);
	}


	private synchronized void addImageImpl(final PlanarImage image)
	{
		final int searchResult = Collections.binarySearch(this.images, image, COMPARATOR);

		// Equal-size images must not be added twice; searchResult < 0 means no equal element
		// exists, and -(searchResult+1) is the insertion point that keeps the list sorted.
		assert searchResult < 0;

		final int pos = -(searchResult + 1);

		this.images.add(pos, image);

		if (LOG.isInfoEnabled())
		{
			LOG.info("Add image on pos " + pos + ": " + toString(image));
		}
	}

	PlanarImage bestImage(final Context context) throws IllegalStateException
	{
		// Scale is relative to the base width, so 0.5 asks for a layer about half of imgInfo.width
		// wide.
		final double scale = context.getScale().getValueAsDouble();

		return createImageForScale(scale, null);
	}

	private PlanarImage createImageForScale(final double scale, final RenderingHints hints)
	{
		assert scale > 0.;

		PlanarImage result = this.nearestImage(scale);

		if (this.fineScale)
		{
			// Shrinks or grows the chosen layer to the requested width, e.g. a 1000 px layer for
			// scale 0.25 of a 2000 px image gives 500/1000 = 0.5.
			final double multiplier = (scale * this.imgInfo.width) / result.getWidth();

			Interpolation interp = null;

			if (hints != null)
			{
				// Only a JAI Interpolation stored under the interpolation key is used; otherwise
				// null goes to ImageOpUtil.scale, which is always the case through bestImage,
				// since it passes no hints.
				final Object interpValue = hints.get(JAI.KEY_INTERPOLATION);

				if (interpValue instanceof Interpolation) { interp = (Interpolation)interpValue; }
			}

			final PlanarImage scaled = ImageOpUtil.scale(result, multiplier, multiplier, interp);

			if (LOG.isInfoEnabled())
			{
				LOG.info("Rescale pyramid image:\n\t" + toString(result) + "\n\t" + toString(scaled));
			}

			result = scaled;
		}
		else if (LOG.isInfoEnabled())
		{
			LOG.info("Return image for scale=" + scale + ": " + toString(result));
		}

		return result;
	}

	public void disposeAll()
	{
		final PlanarImage[] imgs;

		// Copying and clearing under the lock makes the pyramid look empty to other callers at
		// once, while the slower disposal below runs without holding the lock.
		synchronized (this)
		{
			imgs = this.images.toArray(new PlanarImage[this.images.size()]);

			this.images.clear();

			if (LOG.isInfoEnabled())
			{
				LOG.info("Dispose all images" + imgs.length);
			}
		}

		for (int i = 0 ; i < imgs.length; i++)
		{
			final PlanarImage img = imgs[i];

			try
			{
				ImageOpUtil.disposePlanarImageChain(img);
			}
			catch (final Exception e)
			{
				// A failure on one layer is logged, and the loop still disposes the remaining
				// layers.
				LOG.error("Failed to dispose image from layer " + i, e); //exception sink
			}
		}
	}

	private synchronized int findNearestLayer(final double scale)
	{
		assert !this.images.isEmpty();

		assert scale > 0.;

		// The cast truncates, so for example scale 0.3 of width 1001 requests 300.
		final int requestedWidth = (int)(scale*this.imgInfo.width);

		int result = 0;

		// Scanning from the narrowest end, the first layer wide enough is the narrowest sufficient
		// one. For widths 2000, 1000 and 500 with a request of 600, the result is index 1. If no
		// layer is wide enough, result stays 0, the widest.
		for (int i = this.images.size()-1; i >= 0; i--)
		{
			final PlanarImage img = this.images.get(i);

			if (img.getWidth() >= requestedWidth)
			{
				result = i;
				break;
			}
		}

		if (LOG.isInfoEnabled())
		{
			LOG.info("Find nearest layer from scale " + scale + "=" + result);
		}

		return result;
	}

	/**
	 * Returns the image at specified position, synchronized.
	 *
	 * @param index Position in list
	 */
	synchronized PlanarImage image(final int index)
	{
		return this.images.get(index);
	}

	public synchronized int layerCount()
	{
		return this.images.size();
	}

	/**
	 * Holding the lock across both steps keeps the found index valid until it is used; the nested
	 * synchronized calls are reentrant.
	 */
	private synchronized PlanarImage nearestImage(final double scale) throws IllegalArgumentException, IllegalStateException
	{
		return this.image(this.findNearestLayer(scale));
	}

	/** {@inheritDoc} */
	@Override
	public synchronized String toString()
	{
		return new ToString().append("size", this.imgInfo.width + "x" + this.imgInfo.height).append(", list", this.images).toString();
	}
}
