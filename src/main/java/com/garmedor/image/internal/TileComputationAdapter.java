/*
 * Listener for JAI tile computation events that only logs them at info level, through the logger
 * held by AdapterTrace, writing tile indices as XxY. Cancellations, failures with their cause, and
 * computed tiles each produce one line. The requests, image and raster passed in are not used.
 */
package com.garmedor.image.internal;

import java.awt.image.Raster;

import javax.media.jai.PlanarImage;
import javax.media.jai.TileComputationListener;
import javax.media.jai.TileRequest;

import org.slf4j.Logger;

public class TileComputationAdapter extends AdapterTrace implements TileComputationListener {
    public TileComputationAdapter(final String title, final Logger logger) {
        super(title, logger);
    }

    @Override
    public void tileCancelled(
            final Object eventSource,
            final TileRequest[] tileRequests,
            final PlanarImage pi,
            final int tileX,
            final int tileY
    ) {
        // Checking the level first avoids building the message string when info logging is off.
        if (logger.isInfoEnabled())
            logger.info("  Cancelled " + tileX + 'x' + tileY);
    }

    @Override
    public void tileComputationFailure(
            final Object eventSource,
            final TileRequest[] tileRequests,
            final PlanarImage pi,
            final int tileX,
            final int tileY,
            final Throwable situation
    ) {
        if (logger.isInfoEnabled())
            logger.info("  Failure " + tileX + 'x' + tileY + ": " + situation);
    }

    @Override
    public void tileComputed(
            final Object eventSource,
            final TileRequest[] tileRequests,
            final PlanarImage pi,
            final int tileX,
            final int tileY,
            final Raster data
    ) {
            if (logger.isInfoEnabled())
                logger.info("  Computed " + tileX + 'x' + tileY, Boolean.valueOf(false));
    }
}
