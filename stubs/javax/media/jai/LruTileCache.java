// Stand-in for Java Advanced Imaging (javax.media.jai): the default tile cache, a thread-safe LRU bounded in bytes.
package javax.media.jai;

import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Least-recently-used tile cache. Owners are held weakly, so the tiles of a collected image are
 * dropped; the size of a tile is the size of its data buffer in bytes.
 */
final class LruTileCache implements TileCache {
    /** Tile key: the owner by identity plus the tile index. */
    private static final class Key extends WeakReference<RenderedImage> {
        private final int tileX, tileY, hash;

        Key(RenderedImage owner, int tileX, int tileY, ReferenceQueue<RenderedImage> queue) {
            super(owner, queue);
            this.tileX = tileX;
            this.tileY = tileY;
            this.hash = System.identityHashCode(owner) * 31 * 31 + tileX * 31 + tileY;
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof Key)) return false;
            final Key other = (Key) obj;
            final RenderedImage owner = get();
            return owner != null && owner == other.get() && tileX == other.tileX && tileY == other.tileY;
        }
    }

    private static final class Entry {
        final Raster tile;
        final long size;

        Entry(Raster tile) {
            this.tile = tile;
            final DataBuffer db = tile.getDataBuffer();
            this.size = (long) db.getSize() * db.getNumBanks() * DataBuffer.getDataTypeSize(db.getDataType()) / 8;
        }
    }

    private final LinkedHashMap<Key, Entry> map = new LinkedHashMap<Key, Entry>(64, 0.75f, true);
    private final ReferenceQueue<RenderedImage> collected = new ReferenceQueue<RenderedImage>();
    private long capacity;
    private long used;

    LruTileCache(long capacity) {
        this.capacity = capacity;
    }

    @Override
    public synchronized void add(RenderedImage owner, int tileX, int tileY, Raster tile) {
        if (owner == null || tile == null) {
            return;
        }
        purge();
        final Key key = new Key(owner, tileX, tileY, collected);
        final Entry entry = new Entry(tile);
        final Entry old = map.put(key, entry);
        if (old != null) {
            used -= old.size;
        }
        used += entry.size;
        // Evict the eldest tiles, always keeping the one just added.
        for (Iterator<Map.Entry<Key, Entry>> it = map.entrySet().iterator(); used > capacity && it.hasNext();) {
            final Map.Entry<Key, Entry> e = it.next();
            if (e.getValue() != entry) {
                used -= e.getValue().size;
                it.remove();
            }
        }
    }

    @Override
    public synchronized Raster getTile(RenderedImage owner, int tileX, int tileY) {
        purge();
        final Entry entry = map.get(new Key(owner, tileX, tileY, null));
        return entry == null ? null : entry.tile;
    }

    @Override
    public synchronized void removeTiles(RenderedImage owner) {
        for (Iterator<Map.Entry<Key, Entry>> it = map.entrySet().iterator(); it.hasNext();) {
            final Map.Entry<Key, Entry> e = it.next();
            final RenderedImage o = e.getKey().get();
            if (o == owner || o == null) {
                used -= e.getValue().size;
                it.remove();
            }
        }
    }

    @Override
    public synchronized void setMemoryCapacity(long memoryCapacity) {
        if (memoryCapacity < 0) {
            throw new IllegalArgumentException("negative capacity");
        }
        capacity = memoryCapacity;
        for (Iterator<Entry> it = map.values().iterator(); used > capacity && it.hasNext();) {
            used -= it.next().size;
            it.remove();
        }
    }

    /** Drops the tiles of owners that were garbage collected. */
    private void purge() {
        for (Object ref; (ref = collected.poll()) != null;) {
            final Entry e = map.remove(ref);
            if (e != null) {
                used -= e.size;
            }
        }
    }
}
