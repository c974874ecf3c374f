// Stand-in for Java Advanced Imaging (javax.media.jai): the background tile scheduler behind queueTiles and TileRequest.
package javax.media.jai;

import java.awt.Point;
import java.awt.image.Raster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Computes queued tiles on daemon worker threads. A tile queued by several requests before it is
 * finished is computed once; every request gets exactly one event per queued tile: computed
 * (after the tile is cached by the image's getTile), failed, or cancelled.
 */
final class TileScheduler {
    /**
     * Runs queued tile computations on daemon worker threads, merging requests for the same
     * unfinished tile into one job and giving each listener one event per tile. In JAI,
     * TileScheduler is a public interface that JAI.getTileScheduler returns. This stub is instead
     * a package-private concrete class, reached through JAI's scheduler() accessor.
     */
    private static final Logger LOG = Logger.getLogger(TileScheduler.class.getName());

    /** One tile of one image. */
    private static final class Key {
        final PlanarImage image;
        final int tileX, tileY;

        Key(PlanarImage image, int tileX, int tileY) {
            this.image = image;
            this.tileX = tileX;
            this.tileY = tileY;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(image) * 961 + tileX * 31 + tileY;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Key)) return false;
            final Key k = (Key) obj;
            return k.image == image && k.tileX == tileX && k.tileY == tileY;
        }
    }

    /** The computation of one tile, shared by the requests that asked for it. */
    private static final class Job {
        final Key key;
        final Set<Request> requests = new LinkedHashSet<Request>();
        boolean started;

        Job(Key key) {
            this.key = key;
        }
    }

    /** A queued request; identity equality. */
    private final class Request implements TileRequest {
        final PlanarImage image;
        final Point[] tiles;
        final TileComputationListener[] listeners;
        final Object eventSource;

        Request(PlanarImage image, Point[] tiles, TileComputationListener[] listeners, Object eventSource) {
            this.image = image;
            this.tiles = tiles;
            this.listeners = listeners == null ? new TileComputationListener[0] : listeners;
            this.eventSource = eventSource;
        }

        @Override
        public void cancelTiles(Point[] tileIndices) {
            cancel(this, tileIndices == null ? tiles : tileIndices);
        }

        @Override
        public String toString() {
            return "TileRequest@" + Integer.toHexString(System.identityHashCode(this)) + Arrays.toString(tiles);
        }
    }

    private enum Outcome { COMPUTED, FAILED, CANCELLED }

    private final LinkedBlockingQueue<Job> queue = new LinkedBlockingQueue<Job>();
    /** Jobs not yet finished, by tile; guarded by this. */
    private final Map<Key, Job> pending = new HashMap<Key, Job>();

    /**
     * The worker count is fixed when the scheduler is built, whereas JAI's TileScheduler lets the
     * parallelism be changed later through setParallelism.
     */
    TileScheduler(int threads) {
        for (int i = 0; i < threads; i++) {
            final Thread t = new Thread(this::work, "JAI tile worker " + i);
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Queues the tiles of the image; events go to the given listeners.
     */
    TileRequest schedule(PlanarImage image, Point[] tileIndices, TileComputationListener[] listeners,
            Object eventSource) {
        if (tileIndices == null) {
            throw new IllegalArgumentException("tileIndices is null");
        }
        final Request request = new Request(image, tileIndices.clone(), listeners, eventSource);
        synchronized (this) {
            for (Point p : tileIndices) {
                final Key key = new Key(image, p.x, p.y);
                Job job = pending.get(key);
                if (job == null) {
                    job = new Job(key);
                    pending.put(key, job);
                    queue.add(job);
                }
                job.requests.add(request);
            }
        }
        return request;
    }

    private void cancel(Request request, Point[] tileIndices) {
        final List<Point> cancelled = new ArrayList<Point>();
        synchronized (this) {
            for (Point p : tileIndices) {
                final Key key = new Key(request.image, p.x, p.y);
                final Job job = pending.get(key);
                if (job != null && !job.started && job.requests.remove(request)) {
                    cancelled.add(p);
                    if (job.requests.isEmpty()) {
                        // The job stays in the queue; the worker skips it.
                        pending.remove(key);
                    }
                }
            }
        }
        for (Point p : cancelled) {
            fire(Outcome.CANCELLED, List.of(request), request.image, p.x, p.y, null, null);
        }
    }

    private void work() {
        for (;;) {
            final Job job;
            try {
                job = queue.take();
            }
            catch (InterruptedException e) {
                continue;
            }
            synchronized (this) {
                if (job.requests.isEmpty()) {
                    continue;
                }
                job.started = true;
            }
            final Key key = job.key;
            Raster tile = null;
            Throwable failure = null;
            try {
                tile = key.image.getTile(key.tileX, key.tileY);
                if (tile == null) {
                    failure = new IllegalArgumentException("Tile index out of range: " + key.tileX + "," + key.tileY);
                }
            }
            catch (Throwable t) {
                failure = t;
            }
            final List<Request> requests;
            synchronized (this) {
                pending.remove(key, job);
                requests = new ArrayList<Request>(job.requests);
            }
            fire(failure == null ? Outcome.COMPUTED : Outcome.FAILED, requests, key.image, key.tileX, key.tileY, tile,
                    failure);
        }
    }

    /**
     * Sends one event to each listener, naming the requests that listener is registered for.
     */
    private static void fire(Outcome outcome, List<Request> requests, PlanarImage image, int tileX, int tileY,
            Raster tile, Throwable failure) {
        final Map<TileComputationListener, List<TileRequest>> byListener =
                new LinkedHashMap<TileComputationListener, List<TileRequest>>();
        for (Request r : requests) {
            for (TileComputationListener l : r.listeners) {
                final List<TileRequest> list = byListener.computeIfAbsent(l, k -> new ArrayList<TileRequest>());
                if (!list.contains(r)) {
                    list.add(r);
                }
            }
        }
        final Object source = requests.isEmpty() ? image : requests.get(0).eventSource;
        for (Map.Entry<TileComputationListener, List<TileRequest>> e : byListener.entrySet()) {
            final TileRequest[] array = e.getValue().toArray(new TileRequest[0]);
            try {
                switch (outcome) {
                    case COMPUTED:
                        e.getKey().tileComputed(source, array, image, tileX, tileY, tile);
                        break;
                    case FAILED:
                        e.getKey().tileComputationFailure(source, array, image, tileX, tileY, failure);
                        break;
                    default:
                        e.getKey().tileCancelled(source, array, image, tileX, tileY);
                        break;
                }
            }
            catch (RuntimeException ex) {
                LOG.log(Level.WARNING, "Tile listener failed", ex);
            }
        }
    }
}
