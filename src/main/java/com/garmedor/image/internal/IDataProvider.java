package com.garmedor.image.internal;

import java.io.IOException;

/**
 * Provides the raw data of an image input.
 */
public interface IDataProvider
{
	/** True if a data source can be obtained. */
	boolean hasData();

	/**
	 * Returns a new data source on each call, which the caller closes: a {@code File}, an
	 * {@code InputStream} or an {@code ImageInputStream}.
	 * @throws IOException if there is no data or it cannot be opened
	 */
	Object obtainDataSource()
	throws IOException;

}//interface IDataProvider
