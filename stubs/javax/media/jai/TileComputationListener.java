// Stand-in for Java Advanced Imaging (javax.media.jai): the listener told when a queued tile is computed, cancelled or fails.
package javax.media.jai;

import java.awt.image.Raster;
import java.util.EventListener;

/**
 * Receives exactly one of the three events for each tile of each request queued through an image
 * the listener is registered on. {@code requests} holds the distinct requests that asked for the
 * tile; {@code image} is the image whose tile was computed.
 */
public interface TileComputationListener extends EventListener {
    void tileComputed(Object eventSource, TileRequest[] requests, PlanarImage image, int tileX, int tileY, Raster tile);

    void tileCancelled(Object eventSource, TileRequest[] requests, PlanarImage image, int tileX, int tileY);

    void tileComputationFailure(Object eventSource, TileRequest[] requests, PlanarImage image, int tileX, int tileY,
            Throwable situation);
}
