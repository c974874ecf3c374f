/*
 * Decodes one JPEG image up front from the provider's data source and serves that same image for
 * every context. A File, an InputStream or an ImageInputStream is accepted. The image info is
 * built from the decoded image's size, color model and sample model.
 */
package com.garmedor.image.internal;

import ch.randelshofer.media.io.ImageInputStreamAdapter;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageDecoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.stream.ImageInputStream;
import javax.media.jai.PlanarImage;

final class DirectSingleImageSource
implements IImageSource
{
	private final PlanarImage image;
	private final ImageInfo info;

	/**
	 * The stream is closed in finally, so a stream passed in by the provider is closed even if
	 * decoding fails. The decoded BufferedImage is wrapped as a PlanarImage.
	 */
	private static final PlanarImage readImage(final InputStream stream) 
	throws IOException
	{
		try {
			JPEGImageDecoder decoder = JPEGCodec.createJPEGDecoder(stream);
			BufferedImage imageBuffered = decoder.decodeAsBufferedImage();
			return PlanarImage.wrapRenderedImage(imageBuffered);
		}
		finally {
			stream.close();
		}
	}//readImage()

	public DirectSingleImageSource(IDataProvider dataProvider) 
	throws IOException
	{
		// A File is opened here, and an ImageInputStream is adapted to an InputStream. Any other
		// type, including null, throws IllegalArgumentException.
		Object dataSource = dataProvider.obtainDataSource();
		final InputStream inStream;
		if (dataSource instanceof File) {
			inStream = new FileInputStream((File) dataSource);
		}
		else if (dataSource instanceof InputStream) {
			inStream = (InputStream) dataSource;
		}
		else if (dataSource instanceof ImageInputStream) {
			inStream = new ImageInputStreamAdapter((ImageInputStream) dataSource);
		}
		else {
			throw new IllegalArgumentException("Unsupported data source " + dataSource);
		}
		image = readImage(inStream);
		info = new ImageInfo(ImageStoreFormat.JPEG, 1, image.getWidth(), image.getHeight(),
			image.getColorModel(), image.getSampleModel());
	}//DirectSingleImageSource()

	/**
	 * The context is ignored; there is only one image.
	 */
	@Override
	public PlanarImage bestImage(Context context) {
		return image;
	}

	/**
	 * Disposes the shared image, so later bestImage callers receive a disposed image.
	 */
	@Override
	public void dispose() {
		image.dispose();
	}

	@Override
	public ImageInfo info() {
		return info;
	}

}//class DirectSingleImageSource
