// Stand-in for Java Advanced Imaging (javax.media.jai): a handle on tiles queued with PlanarImage.queueTiles.
package javax.media.jai;

import java.awt.Point;

/**
 * A queued tile request; equality is identity.
 */
public interface TileRequest {
    /**
     * Cancels the listed tiles (all tiles when null) that have not started; each one is reported
     * through tileCancelled.
     */
    void cancelTiles(Point[] tileIndices);
}
