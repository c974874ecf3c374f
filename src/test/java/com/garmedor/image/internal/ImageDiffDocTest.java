package com.garmedor.image.internal;

import static com.garmedor.image.internal.TestImages.context;
import static com.garmedor.image.internal.TestImages.rgb;
import static com.garmedor.image.internal.TestImages.tiles;
import static com.garmedor.image.internal.TestImages.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garmedor.DiffDoc;
import com.garmedor.UriInfo;
import com.garmedor.image.internal.common.operation.ImageDeltaKind;
import com.garmedor.resources.FileResource;
import com.garmedor.resources.UrlResource;
import com.garmedor.script.Role;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.imageio.IIOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A comparison opens its inputs, local or by URI, and records load errors. */
class ImageDiffDocTest {
    @TempDir
    File dir;

    @Test
    void opensThreeImagesSideBySide() throws Exception {
        // The three inputs differ in size, so an assertion made on the wrong role fails.
        ImageDiffDoc doc = (ImageDiffDoc) new DiffDoc.Builder(new ImageDocFactory()).threeWay(true)
                .resource(Role.REF, new FileResource(write(dir, "ref.png", "png", 8, 6, 0xff0000)))
                .resource(Role.ONE, new FileResource(write(dir, "one.png", "png", 5, 4, 0x00ff00)))
                .resource(Role.TWO, new FileResource(write(dir, "two.png", "png", 3, 2, 0x0000ff)))
                .build();
        try {
            assertEquals(8, doc.getImageDescriptor(Role.REF).width);
            assertEquals(4, doc.getImageDescriptor(Role.ONE).height);
            assertEquals(ImageStoreFormat.PNG, doc.getImageDescriptor(Role.TWO).format);
            // One tile is awaited for the 3×2 context. Reading (2,1), its last pixel, shows that
            // this tile covers all of TWO.
            Tile tile = tiles(doc.getProvider(Role.TWO, ImageDeltaKind.ALL), context(Scale.NO, 3, 2, 0, false), 1)
                    .get(0);
            assertEquals(0x0000ff, rgb(tile.getRaster(), 2, 1));
        } finally {
            doc.dispose();
        }
    }

    @Test
    void readsAnInputGivenByUriSeveralTimes() throws Exception {
        // 1100 px wide: two pyramid layers, so the URI is read for the header and for each layer.
        File file = write(dir, "wide.png", "png", 1100, 40, 0x00ff00);
        // REF is read by URI and ONE as a path to the same file, so both sides hold the same
        // content.
        ImageDiffDoc doc = (ImageDiffDoc) new DiffDoc.Builder(new ImageDocFactory())
                .resource(Role.REF, new UrlResource(file.toURI().toString()))
                .resource(Role.ONE, new FileResource(file))
                .build();
        try {
            assertNull(doc.uriInfo(Role.REF).get(UriInfo.Field.ERROR));
            assertEquals(1100, doc.getImageDescriptor(Role.REF).width);
            // At 0.5 the 1100×40 input gives a 550×20 view. (549,19) is its last pixel, so the
            // single tile covers it all.
            Tile tile = tiles(doc.getProvider(Role.REF, ImageDeltaKind.ALL), context(Scale.create(0.5), 550, 20, 0,
                    false), 1).get(0);
            assertEquals(0x00ff00, rgb(tile.getRaster(), 549, 19));
            // Each read gets its own stream from the start of the content.
            try (InputStream in = (InputStream) ((ImageDoc) doc.doc(0, Role.REF)).obtainDataSource()) {
                assertEquals(0x89, in.read());
            }
        } finally {
            doc.dispose();
        }
    }

    @Test
    void recordsAnUnreadableInputAndLoadsTheOther() throws Exception {
        // A .png name with text content: the name alone does not pick a reader.
        File text = new File(dir, "text.png");
        Files.writeString(text.toPath(), "not an image");
        // build succeeds although ONE fails; the failure is kept in ONE's uri info.
        ImageDiffDoc doc = (ImageDiffDoc) new DiffDoc.Builder(new ImageDocFactory())
                .resource(Role.REF, new FileResource(write(dir, "ref.png", "png", 4, 4, 0x123456)))
                .resource(Role.ONE, new FileResource(text))
                .build();
        try {
            IIOException error = assertInstanceOf(IIOException.class, doc.uriInfo(Role.ONE).get(UriInfo.Field.ERROR));
            assertEquals(ImageLoader.composeErrorMessage(Msg.ImageLoader_errNoReader), error.getMessage());
            // A role that failed to load has no provider, so callers must expect null.
            assertNull(doc.getProvider(Role.ONE, ImageDeltaKind.ALL));
            assertNull(doc.uriInfo(Role.REF).get(UriInfo.Field.ERROR));
            assertNotNull(doc.getImageDescriptor(Role.REF));
        } finally {
            doc.dispose();
        }
    }
}
