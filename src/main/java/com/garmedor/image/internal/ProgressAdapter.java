/*
 * Implements the Image I/O read-progress listener by writing each callback to the logger held by
 * the AdapterTrace base class, which the constructor supplies with a name and logger. Start and
 * completion events for sequences, images and thumbnails go out at info level, with arrows marking
 * entry and exit. Percentage updates go out at debug, and an aborted read is logged as a warning.
 * Each method checks a level before building its message, so the string concatenation is skipped
 * when that level is off.
 */
package com.garmedor.image.internal;

import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadProgressListener;

import org.slf4j.Logger;

/**
 * Trace adapter for testing the progress of:
 * <ul>
 * 	<li>sequence</li>
 * 	<li>thumbnail</li>
 * 	<li>image</li>
 * </ul>
 */
public class ProgressAdapter extends AdapterTrace implements IIOReadProgressListener
{
	// Constructors

	public ProgressAdapter(final String name, final Logger logger)
	{
		super(name, logger);
	}

	// IIOReadProgressListener interface

	@Override
	public void imageComplete(final ImageReader source)
	{
		if (this.logger.isInfoEnabled()) { this.logger.info("<- imageComplete "); }
	}

	@Override
	public void imageProgress(final ImageReader src, final float percentageDone)
	{
		// The reader reports percentageDone in the range 0 to 100, and it is logged unchanged.
		if (this.logger.isDebugEnabled()) { this.logger.debug("  ImageProgress " + percentageDone); }
	}

	@Override
	public void imageStarted(final ImageReader src, final int imageIndex)
	{
		if (this.logger.isInfoEnabled()) { this.logger.info("-> ImageStarted " + imageIndex); }
	}

	@Override
	public void readAborted(final ImageReader src)
	{
		if (this.logger.isInfoEnabled()) { this.logger.warn("readAborted"); }
	}

	@Override
	public void sequenceComplete(final ImageReader source)
	{
		if (this.logger.isInfoEnabled()) { this.logger.info("<- SequenceComplete "); }
	}

	@Override
	public void sequenceStarted(final ImageReader source, final int minIndex)
	{
		// minIndex is the index of the first image in the sequence being read.
		if (this.logger.isInfoEnabled()) { this.logger.info("-> SequenceStarted " + minIndex); }
	}

	@Override
	public void thumbnailComplete(final ImageReader source)
	{
		if (this.logger.isInfoEnabled()) { this.logger.info("<- thumbnailComplete "); }
	}

	@Override
	public void thumbnailProgress(final ImageReader source, final float percentageDone)
	{
		if (this.logger.isDebugEnabled()) { this.logger.debug("   ThumbnailProgress " + percentageDone); }
	}

	@Override
	public void thumbnailStarted(final ImageReader source, final int imageIndex, final int thumbnailIndex)
	{
		// A thumbnail is identified by its image index together with its own index within that
		// image, so both are logged.
		if (this.logger.isInfoEnabled()) { this.logger.info("-> ThumbnailStarted " + imageIndex + " / " + thumbnailIndex); }
	}
}
