/*
 * Builds an image source from a data provider and exposes it through the provider interface,
 * forwarding every call to an inner provider that wraps that source. Construction tries the
 * pyramid source first. If that fails with one specific ICC-profile IIOException message, it
 * retries once with the direct single-image source; any other failure propagates. The inner
 * provider hands its base class the source's info and answers bestImage by asking the source, so
 * tile requests reach whichever source was built.
 */
package com.garmedor.image.internal;

import java.io.IOException;

import javax.imageio.IIOException;
import javax.media.jai.PlanarImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ImageSourceFactory implements IImageProvider
{
	//Static members

	private static final Logger LOG = LoggerFactory.getLogger(ImageSourceFactory.class.getName());

	static final int TYPE_PYRAMID = 1;

	static final int TYPE_SINGLE = 2;

	static final int TYPE_SINGLE_DIRECT = 3;

    private static final int TYPE_DEF = TYPE_PYRAMID;

	//Static functions

	static IImageSource createSource(final IDataProvider data) throws IOException
	{
		try
		{
			return createSource(data, TYPE_DEF);
		}
		catch (final IIOException e)
		{
			// Only this exact message text triggers the fallback, so any other IIOException, even
			// a similar one, is rethrown below.
			if ("Invalid icc profile: duplicate sequence numbers".equals(e.getMessage()))
			{
				LOG.warn("Failed to create source " + e.getMessage());

				// The same data provider is passed to the second attempt, and an exception from
				// this retry is not caught.
				return createSource(data, TYPE_SINGLE_DIRECT);
			}

			throw e;
		}
	}

	static IImageSource createSource(final IDataProvider data, final int type) throws IOException
	{
		final IImageSource source;

		switch (type)
		{
		case TYPE_PYRAMID:
			source = new PyramidImageSource(data);
			break;
		case TYPE_SINGLE:
			source = new SingleImageSource(data);
			break;
		case TYPE_SINGLE_DIRECT:
			source = new DirectSingleImageSource(data);
			break;
		default:
			// Any type code other than the three constants, for example 0, ends here.
			throw new IllegalStateException();
		}

		return source;
	}

	//Instance members

	private final IImageProvider delegate;

	//Constructors

	public ImageSourceFactory(final IDataProvider data) throws IOException
	{
		final IImageSource source = createSource(data);

		// The source must exist first because the delegate's base class is built from its info.
		this.delegate = new ImageProvider(source);
	}

	//Instance functions

	/** {@inheritDoc}  */
	@Override
	public void addTileListener(final ITileListener listener) throws NullPointerException
	{
		this.delegate.addTileListener(listener);
	}

	/** {@inheritDoc} */
	@Override
	public void dispose()
	{
		this.delegate.dispose();
	}

	/** {@inheritDoc} */
	@Override
	public ImageInfo info()
	{
		return this.delegate.info();
	}

	/** {@inheritDoc}  */
	@Override
	public void removeTileListener(final ITileListener listener) throws NullPointerException
	{
		this.delegate.removeTileListener(listener);
	}

	/** {@inheritDoc}  */
	@Override
	public ITileList requestTiles(final ITileListener listener, final Context context)
	{
		return this.delegate.requestTiles(listener, context);

	}

	/** {@inheritDoc} */
	@Override
	public String toString()
	{
		return "delegate=" + this.delegate;
	}

	//Inner classes

	private static final class ImageProvider extends BaseImageProvider
	{
		//Instance members

		private final IImageSource imageSource;

		//Constructors

		private ImageProvider(final IImageSource source)
		{
			// Info is read once here, while bestImage below asks the source again on every call.
			super(source.info());

			this.imageSource = source;
		}

		//Instance functions

		@Override
		protected PlanarImage bestImage(final Context context)
		{
			return this.imageSource.bestImage(context);
		}
	}
}
