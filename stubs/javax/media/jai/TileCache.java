// Stand-in for Java Advanced Imaging (javax.media.jai): the cache of computed tiles, keyed by owner image and tile index.
package javax.media.jai;

import java.awt.image.Raster;
import java.awt.image.RenderedImage;

/**
 * Holds computed tiles. Looking a tile up never computes it.
 */
public interface TileCache {
    /** Stores a tile of the owner image. */
    void add(RenderedImage owner, int tileX, int tileY, Raster tile);

    /** The cached tile, or null when absent. */
    Raster getTile(RenderedImage owner, int tileX, int tileY);

    /** Drops every tile of the owner image. */
    void removeTiles(RenderedImage owner);

    /** Sets the capacity in bytes; tiles beyond it are dropped, least recently used first. */
    void setMemoryCapacity(long memoryCapacity);
}
