/*
 * Serves image tiles to registered listeners. requestTiles asks the subclass for the best image
 * for a context, maps the context's region of interest into that image's pixels, and splits it
 * into tile indexes, some flagged as extension tiles. Tiles already in the image's JAI tile cache
 * are returned at once. Missing ones are queued on the image and tracked as a pending Request. One
 * JaiAdapter receives the tile computation events, matches them to pending requests, drops each
 * request once all its tiles finish, and notifies the requestor of each computed non-extension
 * tile. The listener set and the pending-request set each have their own lock, and both are shared
 * between calling threads and JAI's computation threads.
 */
package com.garmedor.image.internal;

import com.garmedor.image.internal.Tiler.TileIndex;
import com.deltopia.util.logging.ToString;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedImageAdapter;
import javax.media.jai.RenderedOp;
import javax.media.jai.TileCache;
import javax.media.jai.TileComputationListener;
import javax.media.jai.TileRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class BaseImageProvider
implements IImageProvider
{
	private static final boolean DEFERRED_REQUESTS = true;
	/**
	 * These insets are passed to Tiler.tileToPaint to widen the tile set around the requested
	 * rectangle. Tiles added this way carry isExtend. They may be queued for computation, but they
	 * are never returned or reported to listeners.
	 */
	private static final Insets TILE_EXTEND = new Insets(1, 1, 1, 1);
	private static final Logger LOG =
		LoggerFactory.getLogger("com.garmedor.image.internal.BaseImageProvider");
	protected final ImageInfo info;
	/**
	 * A single adapter instance serves every image, so addTileComputationListener can detect an
	 * earlier registration by identity.
	 */
	private final JaiAdapter jaiAdapter;
	/** of ITileListener */
	private final Set<ITileListener> listeners;
	/** of {@link Request} */
	private final Set<Request> pendingRequests;

	public BaseImageProvider(ImageInfo info)  
	{
		if (info == null) {
			throw new NullPointerException("info");
		}
		this.info = info;
		this.listeners = new LinkedHashSet<ITileListener>();
		this.pendingRequests = new LinkedHashSet<Request>();
		this.jaiAdapter = new JaiAdapter();
	}//BaseImageProvider()

	/**
	 * Scans the image's listeners by identity so the adapter is registered once per image. A
	 * second registration would deliver each tile event twice.
	 */
	private final void addTileComputationListener(PlanarImage image)
	{
		TileComputationListener[] tileComputationListeners = image.getTileComputationListeners();
		if (tileComputationListeners != null) {
			for (TileComputationListener l : tileComputationListeners) {
				if (l == jaiAdapter) {
					//we has already added
					return;
				}
			}
		}
		image.addTileComputationListener(jaiAdapter);
	}//addTileComputationListener()

	/**
	 * Duplicates are rejected by the set and only logged as a warning. Registration matters
	 * because notifyListeners only calls back requestors that are still in this set.
	 */
	public final void addTileListener(ITileListener listener) 
	throws NullPointerException
	{ 
		if (listener == null) {
			throw new NullPointerException("listener");
		}
		boolean isAdded;
		synchronized (listeners) {
			isAdded = listeners.add(listener);
		}
		if (isAdded) {
			if (LOG.isInfoEnabled()) {
				LOG.info("Add listener: " + listener);
			}
		}
		else {
			LOG.warn("Cannot add listener: " + listener);
		}
	}//addTileListener()

	/**
	 * The returned image decides the rest of requestTiles. Its "CanCancel" property allows other
	 * images' requests to be cancelled, and whether it is a RenderedOp with a tile cache decides
	 * if missing tiles are queued.
	 */
	protected abstract PlanarImage bestImage(Context context);

	/**
	 * Cancels the remaining tiles of every pending request. Requests leave the pending set as JAI
	 * reports the cancellations through tileCancelled. Registered listeners are kept.
	 */
	public void dispose()
	{
		jaiAdapter.cancelAllRequests();
	}//dispose()

	private final boolean hasTileListener(ITileListener listener)
	{
		synchronized (listeners) {
			return listeners.contains(listener);
		}
	}//hasTileListener()

	public final ImageInfo info()
	{ return info; }//info()

	/**
	 * Only the listener identical to the request's requestor is called, and only while it is still
	 * registered; otherwise the tiles are dropped with a warning. The callback runs outside the
	 * lock, so a listener may add or remove listeners from it. An empty or null index list is
	 * rejected.
	 */
	private final void notifyListeners(Request request, Collection<TileIndex> indexes)
	{
		if ((indexes == null) || (indexes.size() <= 0)) {
			throw new IllegalArgumentException("No tile list");
		}
		ITileListener requestListener;
		synchronized (listeners) {
			if (listeners.size() <= 0) {
				return;
			}
			requestListener = null;
			for (ITileListener listener : listeners) {
				if (listener == request.requestor) {
					requestListener = listener;
					break;
				}
			}//for
			if (requestListener == null) {
				LOG.warn("Cannot find requestor " + request);
				return;
			}
		}
		// The tile list reuses the context, scale and rectangle stored when the request was
		// queued, not the caller's current state.
		TileList tileList = new TileList(request.context, request.scaleBest2Context,
			request.rcReqImage, request.image, indexes);
		if (LOG.isInfoEnabled()) {
			LOG.info("Notify " + requestListener + " listener with: " + tileList);
		}
		requestListener.processTilesComplete(tileList);
	}//notifyListeners()

	/**
	 * A missing listener is only warned about while other listeners remain.
	 */
	public final void removeTileListener(ITileListener listener) 
	throws NullPointerException
	{ 
		if (listener == null) {
			throw new NullPointerException("listener");
		}
		synchronized (listeners) {
			if (listeners.remove(listener)) {
				if (LOG.isInfoEnabled()) {
					LOG.info("Remove listener: " + listener);
				}
			}
			else if (listeners.size() > 0) {
				LOG.warn(new ToString().append("Cannot find listener for remove", listener)
					.append(", list", listeners).toString());
			}
		}
	}//removeTileListener()

	/**
	 * Returns the tiles that can be painted now. Tiles that are queued reach the requestor later
	 * through processTilesComplete. An unregistered requestor is only warned about, but it will
	 * never receive those later notifications.
	 */
	public ITileList requestTiles(ITileListener requestor, Context context) 
	throws NullPointerException
	{
		assert requestor != null : "requestor is null";
		assert context != null : "context is null";
		if (!hasTileListener(requestor)) {
			LOG.warn("Requestor which is not register as listener " + requestor);
		}
		final Rectangle roi = context.getRoi();
		Point origin = context.getOrigin();
		// The ROI is made relative to the context origin before it is scaled into image space.
		roi.translate(-origin.x, -origin.y);
		final Scale scaleFull2Context = context.getScale();
		if (roi.isEmpty()) {
			LOG.warn("Requested empty rect : " + context);
			return new EmptyTileList(context);
		}
		PlanarImage imSrc = bestImage(context);
		boolean bCancelNonImages = false;
		// Requests for other images are cancelled only when both the context allows it and the
		// chosen image carries a Boolean true "CanCancel" property.
		if (context.canCancelRequests()) {
			Object prop = imSrc.getProperty("CanCancel");
			bCancelNonImages = ((prop instanceof Boolean) && (((Boolean) prop).booleanValue()));
		}
		if (bCancelNonImages) {
			jaiAdapter.cancelNonImageRequests(imSrc);
		}
		else if (LOG.isDebugEnabled()) {
			LOG.debug(new ToString().appendID("Do NOT Cancel non-image request", imSrc).toString());
		}
		final Scale scaleFull2Cur = Scale.create(imSrc, info);
		// Dividing the full-to-context scale by the full-to-current scale gives the scale from the
		// chosen image to the context. Dividing the ROI by it gives the region in the chosen
		// image's pixels.
		final Scale scaleCur2Context = scaleFull2Context.divide(scaleFull2Cur);
		final Rectangle rectImage = scaleCur2Context.divide(roi);
		TileList.fixRectangle(rectImage, scaleCur2Context);
		// A region entirely outside the chosen image's bounds yields an empty list rather than
		// tile indexes.
		if (!rectImage.intersects(imSrc.getBounds())) {
			LOG.warn(new ToString()
				.append("Rect out of image: ", context)
				.append(", rectImage", rectImage)
				.append(",\n\t scales Full2Cur=", scaleFull2Cur)
				.append(" Cur2Context=", scaleCur2Context)
				.toString());
			return new EmptyTileList(context);
		}
		Tiler tiler = new Tiler(imSrc);
		Collection<TileIndex> indexes = tiler.tileToPaint(rectImage, TILE_EXTEND);
		if (LOG.isInfoEnabled()) {
			LOG.info(new ToString().appendID("Request for image", imSrc)
				.append(", context", context)
				.append(", rectImage", rectImage)
				.append(",\n\t scales Full2Cur=" + scaleFull2Cur)
				.append(" Cur2Context=" + scaleCur2Context)
				.append(",\n\tindexes", indexes)
				.toString());
		}
		if ((indexes == null) || (indexes.size() <= 0)) {
			return new EmptyTileList(context);
		}
		/* Tiles already in the cache are returned directly, the others are queued */
		final boolean bQueuedRequest;
		final TileCache cacheDst;
		final PlanarImage imDstRendered;
		// JAI keys cached tiles by the rendering, so getRendering gives the image to look up in
		// the cache named by the KEY_TILE_CACHE hint. Without a cache there is no way to tell
		// computed tiles from missing ones, so nothing is queued as a tracked request.
		if (imSrc instanceof RenderedOp) {
			RenderedOp imDst = (RenderedOp) imSrc;
			imDstRendered = imDst.getRendering();
			RenderingHints hints = imDst.getRenderingHints();
			cacheDst = (TileCache) hints.get(JAI.KEY_TILE_CACHE);
			if (cacheDst == null) {
				LOG.warn("No tile cache for " + imDst);
				bQueuedRequest = false;
			}
			else {
				bQueuedRequest = true;
			}
		}
		else {
			cacheDst = null;
			bQueuedRequest = false;
			imDstRendered = imSrc;
			if (imSrc instanceof RenderedImageAdapter) {
				RenderedImage ri = ((RenderedImageAdapter) imSrc).getWrappedImage();
				if (!(ri instanceof BufferedImage)) {
					LOG.warn("Unknown image adapter " + imSrc);
				}
			}
			else {
				LOG.warn("Unknown image " + imSrc);
			}
		}
		// Collects the tiles handed back directly in the returned list.
		final Collection<TileIndex> indexList = new LinkedList<TileIndex>();
		// Cached non-extension tiles go straight to indexList, and cached extension tiles are
		// skipped. Every uncached tile, extension or not, is deferred to the queue.
		if (bQueuedRequest) { 
			assert cacheDst != null;
			final LinkedList<TileIndex> tilesDeferred = new LinkedList<TileIndex>();
			for (TileIndex idx : indexes) {
				if (cacheDst.getTile(imDstRendered, idx.x, idx.y) != null) {
					//rendered
					if (!idx.isExtend) {
						indexList.add(idx);
					}
				}
				else {
					tilesDeferred.add(idx);
				}
			}// for indexes
			if (LOG.isInfoEnabled()) {
				LOG.info(new ToString().append("Requested tiles: ")
					.append("\n\tDeferred", tilesDeferred)
					.append("\n\tDirect", indexList)
					.toString());
			}
			if (tilesDeferred.size() > 0) {
				// The adapter is registered before queueTiles so that no computation event for
				// these tiles can be missed.
				addTileComputationListener(imSrc);
				synchronized (pendingRequests) {
					// Queued under the lock, so a tile finished at once waits until its request is
					// pending.
					TileRequest tileRequest = imSrc.queueTiles(Tiler.listToArray(tilesDeferred));
					// The deferred list becomes the request's remaining set. The request is
					// identified by the TileRequest JAI returned.
					Request request = new Request(requestor, tileRequest, imSrc, context,
						scaleCur2Context, rectImage, tilesDeferred);
					// add fails only if a pending request with an equal TileRequest is already
					// present.
					if (pendingRequests.add(request)) {
						if (LOG.isInfoEnabled()) {
							LOG.info("+++ Add request: " + request);
						}
					}
					else {
						LOG.warn("!!! Cannot add request: " + request);
					}
				}
			}
		}
		else {
			//does not use cache, so we does not know real st of tile
			Collection<TileIndex> tilesDeferred = new LinkedList<TileIndex>();
			// Without tracking, every non-extension tile is returned directly without knowing
			// whether it is computed, and no Request is recorded, so no completion notification
			// follows for them.
			for (TileIndex idx : indexes) {
				if (!idx.isExtend) {
					indexList.add(idx);
				}
				else if (cacheDst != null) {
					if (cacheDst.getTile(imDstRendered, idx.x, idx.y) == null) {
						tilesDeferred.add(idx);
					}
				}
			}
			if (tilesDeferred.size() > 0) {
				imSrc.queueTiles(Tiler.listToArray(tilesDeferred));
			}
		}
		// The list is empty when every wanted tile was deferred. The requestor then learns of
		// those tiles only through later notifications.
		if (indexList.size() > 0) {
			return new TileList(context, scaleCur2Context, rectImage, imSrc, indexList);
		}
		else {
			if (LOG.isInfoEnabled()) {
				LOG.info(new ToString().appendID("Return empty tile list for image", imSrc)
					.toString());
			}
			return new EmptyTileList(context);
		}
	}//requestTiles()
	

//Nested types ------------------------------------------------------------------------------------

	private final class JaiAdapter
	implements TileComputationListener
	{
		/**
		 * Works on a copy taken under the lock, so the pending set is not held while calling into
		 * JAI.
		 */
		private void cancelAllRequests()
		{
			Set<Request> requests;
			synchronized (pendingRequests) {
				requests = new HashSet<Request>(pendingRequests);
			}
			if (LOG.isDebugEnabled()) {
				if (requests.size() > 0) {
					LOG.debug("Cancel all pending requests " + requests.size());
				}
			}
			for (Request r : requests) {
				r.cancelRequest();
			}
		}//cancelAllRequests()

		/**
		 * Cancels every pending request whose image differs by identity from the one being
		 * requested now, so switching images stops work on the old one.
		 */
		private void cancelNonImageRequests(PlanarImage imExcluded)
		{
			assert imExcluded != null : "image is null";
			Set<Request> requests;
			synchronized (pendingRequests) {
				requests = new HashSet<Request>(pendingRequests);
			}
			for (Request r : requests) {
				if (r.image != imExcluded) {
					if (LOG.isDebugEnabled()) {
						LOG.debug(new ToString().append("Cancel non-image request")
							.appendID(", in=", imExcluded).appendID(", cur=", r.image)
							.toString());
					}
					r.cancelRequest();
				}
			}//for
		}//cancelNonImageRequests()

		/**
		 * Linear search matching by TileRequest.equals. The lock is reentrant, so tileFinished can
		 * call this while already holding it.
		 */
		private Request getRequest(TileRequest tileRequest)
		{
			Request result = null;
			synchronized (BaseImageProvider.this.pendingRequests) {
				for (Request r : BaseImageProvider.this.pendingRequests) {
					if (r.tileRequest.equals(tileRequest)) {
						result = r;
						break;
					}
				}
			}
			return result;
		}//getRequest()

		/**
		 * Cancelled tiles only update the pending state; no listener is notified.
		 */
		@Override
		public void tileCancelled(Object source, TileRequest[] requests, PlanarImage image,
				int tileX, int tileY)
		{
			tileFinished(requests, tileX, tileY, TileResult.CANCELED);
		}//tileCancelled()

		/**
		 * Failed tiles are logged and retired like cancelled ones, without notifying listeners.
		 */
		@Override
		public void tileComputationFailure(Object source, TileRequest[] requests,
				PlanarImage image, int tileX, int tileY, Throwable failure)
		{
			if (LOG.isInfoEnabled()) {
				LOG.warn(new StringBuilder("Tile failure ").append(tileX).append("x").append(tileY)
					.append(": ").append(failure).toString());
			}
			tileFinished(requests, tileX, tileY, TileResult.FAILED);
		}//tileComputationFailure()

		/**
		 * After retiring the tile, each request for which it was a non-extension tile gets its own
		 * one-tile notification.
		 */
		@Override
		public void tileComputed(Object source, TileRequest[] requests, PlanarImage image,
			int tileX, int tileY, Raster raster)
		{
			if (LOG.isInfoEnabled()) {
				LOG.info(new StringBuilder("+ Tile computed ").append(tileX).append("x")
					.append(tileY).append(" from ").append(requests.length).append(" requests")
					.toString());
			}
			List<Request> requestsFinished = tileFinished(requests, tileX, tileY,
				TileResult.SUCCEEDED);
			if (requestsFinished.size() <= 0) {
				return;
			}
			Request request = requestsFinished.get(0);
			// The cast holds because Requests are only created for RenderedOp images with a tile
			// cache. The check only logs an error if the computed tile is absent from the first
			// request's cache; the listeners are notified regardless.
			RenderedOp imDstOp = (RenderedOp) request.image;
			PlanarImage imDstRendered = imDstOp.getRendering();
			TileCache cacheDst = (TileCache) imDstOp.getRenderingHints().get(JAI.KEY_TILE_CACHE);
			if (cacheDst.getTile(imDstRendered, tileX, tileY) == null) {
				LOG.error(new ToString()
					.append("Tile raster is not cached " + tileX + 'x' + tileY)
					.appendID(" of image", image)
					.toString());
			}
			// A fresh index with isExtend false is sent, since only non-extension tiles reach this
			// point.
			TileIndex index = new TileIndex(tileX, tileY, false);
			final List<TileIndex> indexList = Collections.singletonList(index);
			for (Request r : requestsFinished) {
				notifyListeners(r, indexList);
			}
		}//tileComputed()

		/**
		 * For each TileRequest JAI reports, finds the pending Request, removes the tile from it,
		 * and drops the request once nothing remains. It returns the requests whose removed tile
		 * was not an extension tile. The whole loop holds the pending lock, matching the lock
		 * taken around queueTiles in requestTiles, so a tile finished at once still finds its
		 * request.
		 */
		private List<Request> tileFinished(TileRequest[] requests, int tileX, int tileY,
			TileResult result)
		{
			if (LOG.isInfoEnabled()) {
				// Duplicate TileRequests in one event are only detected, and only when info
				// logging is on; they are still processed one by one.
				Set<TileRequest> set = new LinkedHashSet<TileRequest>(Arrays.asList(requests));
				if (set.size() != requests.length) {
					LOG.warn(new ToString().append("Doubled tile requests ", requests).toString());
				}
			}
			List<Request> requestsFinished = new ArrayList<Request>(requests.length);
			synchronized (pendingRequests) {
				for (final TileRequest tileRequest : requests) {
					Request request = getRequest(tileRequest);
					if (request != null) {
						TileIndex index = request.finishIndex(tileX, tileY, result);
						if (request.isFinished()) {
							pendingRequests.remove(request);
							if (LOG.isInfoEnabled()) {
								LOG.info("--- Remove request " + request);
							}
						}
						if ((index != null) && (!index.isExtend)) {
							requestsFinished.add(request);
						}
					}
					else {
						if (LOG.isInfoEnabled()) {
							LOG.warn(new ToString()
								.appendID("Cannot find TileRequest on finish " + result, tileRequest)
								.append(", pending", pendingRequests)
								.toString());
						}
					}
				}//for requests
			}//synch
			return requestsFinished;
		}//tileFinished()

	}//class JaiAdapter


	private static enum TileResult
	{ CANCELED, FAILED, SUCCEEDED }

	/**
	 * Ties one queued JAI TileRequest to its requestor, image, context and geometry, and tracks
	 * which of its tiles are still outstanding.
	 */
	private static final class Request
	{
		final ITileListener requestor;
		final Context context;
		private final PlanarImage image;
		private final Collection<TileIndex> indexes;
		/** at scaleBest2Context */
		final Rectangle rcReqImage;
		/**
		 * Starts as a copy of indexes and shrinks as tiles finish. It is guarded by this Request's
		 * monitor.
		 */
		private final Set<TileIndex> remainingIndexes;
		/** between best image and requested context */
		final Scale scaleBest2Context;
		final TileRequest tileRequest;

		private Request(ITileListener requestor, TileRequest tileRequest, PlanarImage image,
			Context context, Scale scaleBest2Context, Rectangle rectImage, Collection<TileIndex> indexes)
		{
			this.requestor = requestor;
			this.tileRequest = tileRequest;
			this.image = image;
			this.context = context;
			this.scaleBest2Context = scaleBest2Context;
			this.rcReqImage = rectImage;
			this.indexes = indexes;
			this.remainingIndexes = new LinkedHashSet<TileIndex>(indexes);
		}/*Request()*/

		/**
		 * Copies the remaining tiles under the monitor and cancels only those. A request with
		 * nothing left makes no call to JAI.
		 */
		void cancelRequest()
		{
			final Point[] indexArray;
			synchronized (this) {
				indexArray = Tiler.listToArray(remainingIndexes);
			}
			if (indexArray.length > 0) {
				if (LOG.isInfoEnabled()) {
					LOG.info(new ToString().append("Cancel request", this).toString());
				}
				tileRequest.cancelTiles(indexArray);
			}
		}//cancelRequest()

		/**
		 * Equality and hashCode depend only on the TileRequest, so the pending set holds at most
		 * one Request per JAI request.
		 */
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj) {
				return true;
			}
			else if ((obj == null) || (getClass() != obj.getClass())) {
				return false;
			}
			Request other = (Request) obj;
			if (!tileRequest.equals(other.tileRequest)) {
				return false;
			}
			return true;
		}//equals()

		/**
		 * Finished index from pending list. 
		 */
		synchronized TileIndex finishIndex(int tileX, int tileY, TileResult result)
		{
			// Removes the first remaining index at these coordinates. It returns null, with a
			// warning, when the tile is not among the remaining ones, and the caller then adds no
			// notification.
			TileIndex finishedIndex = null;
			for (Iterator<TileIndex> it = remainingIndexes.iterator(); it.hasNext(); ) {
				TileIndex idx = it.next();
				if (idx.equalsTo(tileX, tileY)) {
					finishedIndex = idx;
					it.remove();
					break;
				}
			}
			if (finishedIndex == null) {
				LOG.warn(new ToString().append(
					new StringBuilder("Not requested index: ").append(tileX).append('x')
						.append(tileY).toString())
					.append(" of request", this)
					.toString());
			}
			else if (LOG.isInfoEnabled()) {
				LOG.info(new ToString().append(result + " index", finishedIndex)
					.append(" of request", this)
					.toString());
			}
			return finishedIndex;
		}//finishIndex()

		@Override
		public int hashCode()
		{ return tileRequest.hashCode(); }

		/**
		 * True once every deferred tile has been computed, cancelled or failed.
		 */
		synchronized boolean isFinished()
		{ return remainingIndexes.size() <= 0; }

		@Override
		public String toString()
		{
			return new ToString().appendID(null, this)
				.appendID(", image", image)
				.appendID(", TR", tileRequest)
				.append(", indexes", indexes)
				.append(", remaining", remainingIndexes)
				.append(", requestor", requestor)
				.toString();
		}

	}//class Request

}//class BaseImageProvider
