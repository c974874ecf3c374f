package com.garmedor.image.internal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Shared helpers of the image tests: small images, file inputs, contexts and tiles. */
final class TestImages {

    private TestImages() {
    }

    /** Writes a w×h image in the format; rgb holds the pixels row by row, or one colour for all. */
    static File write(File dir, String name, String format, int w, int h, int... rgb) throws IOException {
        // Three bytes per pixel, with no alpha band.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
        for (int i = 0; i < w * h; i++) {
            // A single rgb value fills every pixel; otherwise rgb needs w*h entries. Alpha is set
            // to 0xff, and this type has no band to keep it.
            img.setRGB(i % w, i / w, 0xff000000 | rgb[rgb.length == 1 ? 0 : i]);
        }
        File file = new File(dir, name);
        // ImageIO.write returns false when no writer exists, so a missing plugin fails here rather
        // than at the read.
        assertTrue(ImageIO.write(img, format, file), "no writer for " + format);
        return file;
    }

    /** An input over a local file, as ImageDoc gives for a plain path. */
    static IDataProvider input(File file) {
        return new IDataProvider() {
            @Override
            public boolean hasData() {
                return true;
            }

            @Override
            public Object obtainDataSource() {
                return file;
            }
        };
    }

    static Context context(Scale scale, int w, int h, int threshold, boolean canCancel) {
        // The region starts at the origin, w×h, with a (0,0) offset.
        return new Context(scale, new Rectangle(0, 0, w, h), new Point(), threshold, canCancel);
    }

    /** Requests the context's tiles and returns them once count have come, at once or in the background. */
    static List<Tile> tiles(IImageProvider provider, Context context, int count) throws InterruptedException {
        // Synchronized because the listener may add tiles from a worker thread while the caller
        // drains.
        List<Tile> got = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(count);
        ITileListener listener = list -> drain(list, got, done);
        // Registered before the request, so tiles finished in between are not lost.
        provider.addTileListener(listener);
        // Also takes tiles that are ready at once. count must not exceed the tiles the context
        // yields, or the await fails after 10 seconds.
        drain(provider.requestTiles(listener, context), got, done);
        assertTrue(done.await(10, TimeUnit.SECONDS), "tiles not delivered");
        provider.removeTileListener(listener);
        return got;
    }

    private static void drain(ITileList list, List<Tile> got, CountDownLatch done) {
        while (list.hasNextTile()) {
            got.add(list.nextTile());
            done.countDown();
        }
    }

    /** '#' where the last (alpha) band is not 0, '.' where it is; rows are split by '|'. */
    static String shown(Raster r) {
        StringBuilder sb = new StringBuilder();
        // The last band is taken as alpha; on a raster without one it reads a colour band.
        int alpha = r.getNumBands() - 1;
        for (int y = r.getMinY(); y < r.getMinY() + r.getHeight(); y++) {
            if (sb.length() > 0) {
                sb.append('|');
            }
            for (int x = r.getMinX(); x < r.getMinX() + r.getWidth(); x++) {
                sb.append(r.getSample(x, y, alpha) != 0 ? '#' : '.');
            }
        }
        return sb.toString();
    }

    /** The first three bands of the pixel as 0xRRGGBB. */
    static int rgb(Raster r, int x, int y) {
        int[] p = r.getPixel(x, y, (int[]) null);
        // Bands 0–2 are read as red, green and blue; any further band is ignored.
        return p[0] << 16 | p[1] << 8 | p[2];
    }
}
