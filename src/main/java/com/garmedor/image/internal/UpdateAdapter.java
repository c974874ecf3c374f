package com.garmedor.image.internal;

import java.awt.image.BufferedImage;

import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadUpdateListener;

import org.slf4j.Logger;

/**
 * Trace listener for image reads; it logs through the logger and name given to AdapterTrace.
 */
public class UpdateAdapter extends AdapterTrace implements IIOReadUpdateListener {
    
    public UpdateAdapter(final String name, final Logger logger) {
        super(name, logger);
    }

    /**
     * TraceIIO: Reports the progress of the decoding process.
     * 
     * @param source the <code>ImageReader</code> object calling this method.
     * @param theImage the <code>BufferedImage</code> being updated.
     * @param minX the X coordinate of the leftmost pixel that has been
     *        updated so far in the destination.
     * @param minY the Y coordinate of the topmost pixel that has been
     *        updated so far in the destination.
     * @param width the total number of pixels that have been updated
     *        so far in the horizontal direction.
     * @param height the total number of pixels that have been updated
     *        so far in the vertical direction.
     * @param periodX the horizontal spacing between pixels that have
     *        been decoded.
     * @param periodY the vertical spacing between pixels that have been
     *        decoded.
     * @param bands the indices of the bands being updated.
     */
	@Override
    public void imageUpdate(ImageReader source,
			BufferedImage theImage,
			int minX, int minY,
			int width, int height,
			int periodX, int periodY,
			int[] bands) {
    	// All decode progress callbacks only write to the log; they never touch the reader or the
    	// image.
    	if(logger.isDebugEnabled())
    		logger.debug(new StringBuilder("  imageUpdate ").append(minX).append('x').append(minY).append('-')
    				.append(width).append('x').append(height).toString());
    }

    /**
     * TraceIIO: Notifies registered observers that a complete pass over
     * the image has been completed.
     * 
     * @param source the <code>ImageReader</code> object calling this method.
     * @param theImage the <code>BufferedImage</code> being updated.
     */
    @Override
    public void passComplete(ImageReader source, BufferedImage theImage) {
    	// Pass start and end are logged at info level, with an arrow marking the direction, so
    	// passes can be paired in the log.
    	if(logger.isInfoEnabled())
    		logger.info("<- passComplete ");
    }

    /**
     * TraceIIO: Notifies registered observers that a new pass over the
     * pixels has begun.
     * 
     * @param source the <code>ImageReader</code> object calling this method.
     * @param theImage the <code>BufferedImage</code> being updated.
     * @param pass the index of the current pass, starting with 0.
     * @param minPass the numeric index of the minimum reading pass, starting with 0.
     * @param maxPass the numeric index of the maximum reading pass, starting with 0.
     * @param minX the X coordinate of the leftmost pixel that has been
     *        updated so far in the destination.
     * @param minY the Y coordinate of the topmost pixel that has been
     *        updated so far in the destination.
     * @param periodX the horizontal spacing between pixels that have
     *        been decoded.
     * @param periodY the vertical spacing between pixels that have been
     *        decoded.
     * @param bands the indices of the bands being updated.
     */
    @Override
    public void passStarted(ImageReader source, BufferedImage theImage, int pass, int minPass, int maxPass,
			int minX, int minY, int periodX, int periodY, int[] bands) {
    	// Only the pass index is logged; the pass bounds, periods and bands are ignored.
    	if(logger.isInfoEnabled())
    		logger.info(new StringBuilder("-> passStarted ").append(pass).toString());
    }

    /**
     * TraceIIO: Notifies registered observers that a complete pass over
     * the thumbnail image has been completed.
     * 
     * @param source the <code>ImageReader</code> object calling this method.
     * @param theThumbnail the <code>BufferedImage</code> being updated.
     */
    @Override
    public void thumbnailPassComplete(ImageReader source, BufferedImage theThumbnail) {
    	if(logger.isInfoEnabled())
    		logger.info("<- thumbnailPassComplete ");
    }

    /**
     * TraceIIO: Notifies registered observers that a new pass over the
     * pixels for a thumbnail has begun.
     * 
     * @param source the <code>ImageReader</code> object calling this method.
     * @param theThumbnail the <code>BufferedImage</code> being updated.
     * @param pass the index of the current pass, starting with 0.
     * @param minPass the numeric index of the minimum reading pass, starting with 0.
     * @param maxPass the numeric index of the maximum reading pass, starting with 0.
     * @param minX the X coordinate of the leftmost pixel that has been
     *        updated so far in the destination.
     * @param minY the Y coordinate of the topmost pixel that has been
     *        updated so far in the destination.
     * @param periodX the horizontal spacing between pixels that have
     *        been decoded.
     * @param periodY the vertical spacing between pixels that have been
     *        decoded.
     * @param bands the indices of the bands being updated.
     */
    @Override
    public void thumbnailPassStarted(ImageReader source, BufferedImage theThumbnail, int pass, int minPass, int maxPass,
			int minX, int minY, int periodX, int periodY, int[] bands) {
    	// Thumbnail passes are traced just like image passes, with only the pass index logged.
    	if(logger.isInfoEnabled())
    		logger.info(new StringBuilder("-> thumbnailPassStarted ").append(pass).toString());
    }

    /**
     * TraceIIO: Reports the progress of the decoding process.
     * 
     * @param source the <code>ImageReader</code> object calling this method.
     * @param theThumbnail the <code>BufferedImage</code> being updated.
     * @param minX the X coordinate of the leftmost pixel that has been
     *        updated so far in the destination.
     * @param minY the Y coordinate of the topmost pixel that has been
     *        updated so far in the destination.
     * @param width the total number of pixels that have been updated
     *        so far in the horizontal direction.
     * @param height the total number of pixels that have been updated
     *        so far in the vertical direction.
     * @param periodX the horizontal spacing between pixels that have
     *        been decoded.
     * @param periodY the vertical spacing between pixels that have been
     *        decoded.
     * @param bands the indices of the bands being updated.
     */
    @Override
    public void thumbnailUpdate(ImageReader source, BufferedImage theThumbnail, int minX, int minY, int width, int height,
			int periodX, int periodY, int[] bands) {
    	// Thumbnail updates are logged at info level, with no coordinates.
    	if(logger.isInfoEnabled())
    		logger.info("   thumbnailUpdate ");
    }
}
