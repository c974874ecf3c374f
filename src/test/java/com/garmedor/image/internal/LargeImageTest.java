package com.garmedor.image.internal;

import static com.garmedor.image.internal.TestImages.context;
import static com.garmedor.image.internal.TestImages.input;
import static com.garmedor.image.internal.TestImages.rgb;
import static com.garmedor.image.internal.TestImages.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.image.internal.common.operation.ImageDeltaKind;
import com.garmedor.script.Role;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.media.jai.PlanarImage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Pyramid layers, tiles to paint, tiles in the background, and cancelling them. */
class LargeImageTest {
    @TempDir
    File dir;

    /** Holds a 2100×600 image as REF: layers 2100, 1050 and 525 px wide, tiles 525×150. */
    private ImageDifferencer differencer;

    @BeforeEach
    void load() throws IOException {
        differencer = new ImageDifferencer();
        differencer.setupSource(Role.REF, input(write(dir, "large.png", "png", 2100, 600, 0x336699)));
    }

    @AfterEach
    void dispose() {
        differencer.dispose();
    }

    /** Keeps every JAI tile worker busy until the latch is released, so tiles queued meanwhile wait. */
    private static CountDownLatch occupyTileWorkers() {
        CountDownLatch release = new CountDownLatch(1);
        // More blockers than processors, each queued as its own tile job.
        for (int i = 0; i < Runtime.getRuntime().availableProcessors() + 4; i++) {
            BufferedImage blocker = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB) {
                @Override
                public Raster getTile(int x, int y) {
                    try {
                        // The 10-second cap frees the workers even if release is never counted
                        // down.
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt status for the worker thread.
                        Thread.currentThread().interrupt();
                    }
                    return super.getTile(x, y);
                }
            };
            PlanarImage.wrapRenderedImage(blocker).queueTiles(new Point[] {new Point(0, 0)});
        }
        return release;
    }

    @Test
    void pyramidDefinitionHasLayersOfHalvingSize() {
        // 3000×2000 gets subsamples 1, 2 and 4, giving widths 3000, 1500 and 750. The layer-0 tile
        // is 750×500, a quarter of each side.
        PyramidDefinition large = PyramidDefinition.create(3000, 2000);
        assertEquals(3, large.layerCount());
        assertEquals(4, large.maxSubsample());
        assertEquals(750, large.tileWidth(0));
        assertEquals(500, large.tileHeight(0));
        assertEquals(1500, large.width(1));
        assertEquals(750, large.width(2));
        PyramidDefinition small = PyramidDefinition.create(400, 300);
        // 400×300 keeps a single layer whose tile is the whole height.
        assertEquals(1, small.layerCount());
        assertEquals(300, small.tileHeight(0));
        assertEquals(5, PyramidDefinition.create(100000, 10).layerCount());
        // A layer's subsample may exceed the short side: 8 on 4 px gives one pixel.
        assertEquals(1, PyramidDefinition.create(5000, 4).tileHeight(3));
    }

    @Test
    void aThinImageLoadsAsAPyramid() throws IOException {
        differencer.setupSource(Role.ONE, input(write(dir, "thin.png", "png", 5000, 4, 0x336699)));
        assertEquals(5000, differencer.getDescriptor(Role.ONE).width);
    }

    @Test
    void fineScalePyramidShrinksTheNearestLayerToTheScale() {
        Pyramid pyramid = new Pyramid(differencer.getDescriptor(Role.REF), true);
        // Only the 2100 and 1050 layers are added; no 525 layer exists.
        pyramid.addImage(PlanarImage.wrapRenderedImage(new BufferedImage(2100, 600, BufferedImage.TYPE_3BYTE_BGR)));
        pyramid.addImage(PlanarImage.wrapRenderedImage(new BufferedImage(1050, 300, BufferedImage.TYPE_3BYTE_BGR)));
        // 0.25 × 2100 = 525 is served by shrinking the 1050 layer by half.
        assertEquals(525, pyramid.bestImage(context(Scale.create(0.25), 10, 10, 0, false)).getWidth());
    }

    @Test
    void bestImageIsTheSmallestLayerAtLeastAsWideAsTheScale() {
        // 0.51 × 2100 = 1071 is wider than 1050, so layer 0 serves. 0.5 gives exactly 1050. A
        // scale above 1 still gets the full layer.
        double[] scales = {2, 0.51, 0.5, 0.25};
        int[] widths = {2100, 2100, 1050, 525};
        for (int i = 0; i < scales.length; i++) {
            PlanarImage best = differencer.image(Role.REF, ImageDeltaKind.ALL,
                    context(Scale.create(scales[i]), 10, 10, 0, false));
            assertEquals(widths[i], best.getWidth(), "scale " + scales[i]);
        }
    }

    @Test
    void tilesToPaintAreTheCoreTilesPlusAMarginInsideTheImage() {
        Tiler tiler = new Tiler(0, 0, 256, 256, 0, 3, 0, 3);
        Insets margin = new Insets(1, 1, 1, 1);
        // x 300..599, y 300..309 touches columns 300/256 = 1 to 599/256 = 2 of row 1. The one-tile
        // margin adds columns 0–3 of rows 0–2, listed after the core tiles and marked '+'.
        assertEquals("1,1 2,1 0,0+ 1,0+ 2,0+ 3,0+ 0,1+ 3,1+ 0,2+ 1,2+ 2,2+ 3,2+",
                names(tiler.tileToPaint(new Rectangle(300, 300, 300, 10), margin)));
        // At the origin the margin is clipped to the grid, so no negative index appears.
        // (0,0,256,256) yields one core tile, which shows the tiles are 256 px.
        assertEquals("0,0 1,0+ 0,1+ 1,1+", names(tiler.tileToPaint(new Rectangle(0, 0, 256, 256), margin)));
        // Wholly past the right edge or before the left one: no tiles.
        assertEquals("", names(tiler.tileToPaint(new Rectangle(1300, 300, 10, 10), margin)));
        assertEquals("", names(tiler.tileToPaint(new Rectangle(-600, 300, 10, 10), margin)));
    }

    private static String names(Collection<Tiler.TileIndex> tiles) {
        return tiles.stream().map(t -> t.x + "," + t.y + (t.isExtend ? "+" : "")).collect(Collectors.joining(" "));
    }

    @Test
    void tilesArriveInTheBackgroundThenComeFromTheCache() throws Exception {
        IImageProvider provider = differencer.provider(Role.REF, ImageDeltaKind.ALL);
        Context half = context(Scale.create(0.5), 100, 50, 0, false);
        AtomicReference<ITileList> arrived = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        ITileListener listener = tiles -> {
            arrived.set(tiles);
            latch.countDown();
        };
        // Registered before the request, so a tile finished in between is not missed.
        provider.addTileListener(listener);
        // The first request only queues work and returns an empty list.
        assertFalse(provider.requestTiles(listener, half).hasNextTile(), "nothing is computed yet");
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        Tile tile = arrived.get().nextTile();
        assertEquals(new Point(0, 0), tile.getIndex());
        assertEquals(0x336699, rgb(tile.getRaster(), 99, 49));
        assertTrue(tile.getRectContext().contains(half.getRoi()));
        // The same request again is served from the cache at once.
        assertTrue(provider.requestTiles(listener, half).hasNextTile(), "a computed tile comes at once");
    }

    @Test
    void disposingTheProviderCancelsItsPendingTiles() throws Exception {
        IImageProvider provider = differencer.provider(Role.REF, ImageDeltaKind.ALL);
        Context full = context(Scale.NO, 2100, 600, 0, false);
        CountDownLatch arrived = new CountDownLatch(1);
        ITileListener listener = tiles -> arrived.countDown();
        provider.addTileListener(listener);
        // With the workers held, the requested tiles are still queued when dispose runs.
        CountDownLatch release = occupyTileWorkers();
        try {
            assertFalse(provider.requestTiles(listener, full).hasNextTile());
            // Runs before release: the queued tiles must be dropped rather than computed later.
            provider.dispose();
        } finally {
            release.countDown();
        }
        // An arrival within a second would be a cancelled tile delivered.
        assertFalse(arrived.await(1, TimeUnit.SECONDS), "a cancelled tile arrived");
    }

    @Test
    void aRequestOnACancellableLayerCancelsTheTilesOfOtherLayers() throws Exception {
        IImageProvider provider = differencer.provider(Role.REF, ImageDeltaKind.ALL);
        // full1 and full2 have equal values. Only the listener's == check tells them apart, so
        // they must stay separate objects.
        Context full1 = context(Scale.NO, 100, 100, 0, true);
        Context quarter = context(Scale.create(0.25), 100, 100, 0, true);
        Context full2 = context(Scale.NO, 100, 100, 0, true);
        CountDownLatch full1Arrived = new CountDownLatch(1);
        // Two arrivals: one for quarter and one for full2.
        CountDownLatch othersArrived = new CountDownLatch(2);
        ITileListener listener = tiles -> (tiles.context() == full1 ? full1Arrived : othersArrived).countDown();
        provider.addTileListener(listener);
        CountDownLatch release = occupyTileWorkers();
        try {
            provider.requestTiles(listener, full1);
            provider.requestTiles(listener, quarter); // layers above 0 may cancel: full1 is dropped
            provider.requestTiles(listener, full2); // layer 0 may not: the quarter tile is kept
        } finally {
            release.countDown();
        }
        assertTrue(othersArrived.await(10, TimeUnit.SECONDS), "quarter and full2 tiles");
        assertFalse(full1Arrived.await(300, TimeUnit.MILLISECONDS), "a cancelled tile arrived");
    }
}
