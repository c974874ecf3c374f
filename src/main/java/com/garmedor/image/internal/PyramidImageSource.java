/*
 * Reads an image into a pyramid of subsampled layers at construction and serves bestImage from it.
 * A PyramidDefinition built from the base class's info gives the layer count and each layer's
 * subsample and tile size, and each layer is read with those settings and added to the Pyramid.
 * Reading stops early at a layer that is not strictly smaller than the previous one on both sides.
 * If reading fails, the layers already read are disposed before the exception propagates.
 */
package com.garmedor.image.internal;

import java.awt.Dimension;
import java.io.IOException;

import javax.media.jai.PlanarImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PyramidImageSource extends BaseImageSource
{
	//Static members

	private static final Logger LOG = LoggerFactory.getLogger(PyramidImageSource.class.getName());

	private static final boolean ADD_TILE_LISTENER = false;

	//Instance members

	private final PyramidDefinition definition;

	private final Pyramid pyramid;

	//Constructors

	PyramidImageSource(final IDataProvider data) throws IOException
	{
		super(data);

		this.definition = PyramidDefinition.create(this.info);

		this.pyramid = new Pyramid(this.info);

		try
		{
			this.prepareFullPyramid();
		}
		catch (final IOException | RuntimeException e)
		{
			// No instance is returned to dispose, so the layers read so far are disposed here.
			this.pyramid.disposeAll();

			throw e;
		}
	}

	//Instance functions

	@Override
	public PlanarImage bestImage(final Context context)
	{
		return this.pyramid.bestImage(context);
	}

	PyramidDefinition definition()
	{
		return this.definition;
	}

	@Override
	public void dispose()
	{
		this.pyramid.disposeAll();
	}

	PlanarImage getImageAt(final int pos)
	{
		return this.pyramid.image(pos);
	}

	private void prepareFullPyramid() throws IOException
	{
		// Starting at MAX_VALUE lets layer 0 pass the size check whatever its size.
		final Dimension lastSize = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);

		final int count = this.definition.layerCount();

		for (int i = 0; i < count; i++)
		{
			final int subsample = this.definition.subsample(i);

			// Tile sizes are set on the loader before each read so that the read uses this layer's
			// tiling.
			this.loader.setTileWidth(this.definition.tileWidth(i));

			this.loader.setTileHeight(this.definition.tileHeight(i));

			final PlanarImage current = this.read(subsample);

			final int w = current.getWidth();
			final int h = current.getHeight();

			if (w >= lastSize.width || h >= lastSize.height)
			{
				LOG.warn("Invalid current image on layer=" + i + ": " + w + 'x' + h + " " + lastSize.width + 'x' + lastSize.height);

				break;
			}

			// Every layer except the first, full-resolution one is marked cancellable.
			current.setProperty("CanCancel", i != 0);

			lastSize.setSize(w, h);

			this.pyramid.addImage(current);
		}
	}
}
