/*
 * Base for image sources that read from an IDataProvider through an ImageLoader. The constructor
 * obtains a data source once to read the image descriptor into info, and closes it afterward if it
 * is Closeable. read(subsample) obtains a fresh data source on each call to load a tiled image, so
 * a provider must be able to supply one repeatedly. Subclasses supply bestImage and dispose.
 */
package com.garmedor.image.internal;

import com.garmedor.image.internal.common.IOUtil;
import com.deltopia.util.logging.ToString;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import javax.media.jai.PlanarImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base abstract class for {@link IImageSource} implementations.
 */
abstract class BaseImageSource
implements IImageSource
{
	private static final Logger LOG = LoggerFactory.getLogger(BaseImageSource.class);
	/** source of image data */
	private final IDataProvider dataProvider;
	protected final ImageInfo info;
	protected final ImageLoader loader;

	protected BaseImageSource(IDataProvider dataProvider)
	throws IOException
	{ 
		assert dataProvider != null;
		this.dataProvider = dataProvider;
		this.loader = new ImageLoader();
		Object dataSource = obtainDataSource();
		try {
			// A File goes to the File overload, and any other source to the general one.
			this.info = dataSource instanceof File ? loader.readImageDescriptor((File) dataSource)
					: loader.readImageDescriptor(dataSource);
		}
		finally {
			// Closing in finally releases the source even when reading the descriptor throws.
			if (dataSource instanceof Closeable) {
				IOUtil.closeSilent((Closeable) dataSource);
			}
		}
	}//BaseImageSource()

	public abstract PlanarImage bestImage(Context context);

	public abstract void dispose();

	public final ImageInfo info()
	{ return info; }

	protected final Object obtainDataSource()
	throws IOException
	{ return dataProvider.obtainDataSource(); }

	protected final PlanarImage read()
	throws IOException
	{ return read(1); }

	/**
	 * The source obtained here is handed to the loader and not closed by this method.
	 */
	protected PlanarImage read(int subsample)
	throws IOException
	{
		PlanarImage result = loader.readTiled(obtainDataSource(), subsample);
		if (LOG.isInfoEnabled()) {
			LOG.info(new ToString().append("Load image on subsample " + subsample, result)
				.toString());
		}
		return result;
	}//read()

}//class BaseImageSource
