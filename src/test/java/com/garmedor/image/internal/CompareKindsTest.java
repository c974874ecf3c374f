package com.garmedor.image.internal;

import static com.garmedor.image.internal.TestImages.context;
import static com.garmedor.image.internal.TestImages.input;
import static com.garmedor.image.internal.TestImages.rgb;
import static com.garmedor.image.internal.TestImages.shown;
import static com.garmedor.image.internal.TestImages.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.garmedor.image.internal.common.ImageOpUtil;
import com.garmedor.image.internal.common.operation.ImageDeltaKind;
import com.garmedor.script.Role;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;

import javax.media.jai.PlanarImage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Which pixels each ImageDeltaKind shows, two- and three-way, and the threshold. */
class CompareKindsTest {
    @TempDir
    File dir;

    /**
     * rgb needs exactly w*h entries, row by row. Unlike TestImages.write, there is no
     * single-colour shorthand.
     */
    private static PlanarImage image(int w, int h, int... rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
        for (int i = 0; i < w * h; i++) {
            img.setRGB(i % w, i / w, rgb[i]);
        }
        return PlanarImage.wrapRenderedImage(img);
    }

    /**
     * getData copies the whole result into one raster, so assertions can read any pixel by its
     * absolute position.
     */
    private static Raster compare(PlanarImage a, PlanarImage b, ImageDeltaKind kind, int threshold) {
        return ImageOpUtil.compare(Role.ONE, a, b, null, kind, 0d, threshold, null).getData();
    }

    @Test
    void twoWayShowsChangedOrSamePixels() {
        // a is 3x2 and b 2x2; they differ at (1,1) only, and a's column 2 has no counterpart in b.
        PlanarImage a = image(3, 2, 0x102030, 0x102030, 0x405060, 0x102030, 0x112233, 0x405060);
        PlanarImage b = image(2, 2, 0x102030, 0x102030, 0x102030, 0xffffff);
        // The result keeps a's width. Column 2 has no counterpart in b, so it counts as changed,
        // and changed pixels carry a's colour: (1,1) is 0x112233, not b's white.
        Raster changed = compare(a, b, ImageDeltaKind.CHANGED, 10);
        assertEquals("..#|.##", shown(changed));
        assertEquals(0x112233, rgb(changed, 1, 1));
        assertEquals(0x405060, rgb(changed, 2, 0));
        // SAME holds only pixels present in both images and equal in them, so column 2 is hidden
        // here.
        assertEquals("##.|#..", shown(compare(a, b, ImageDeltaKind.SAME, 10)));
    }

    @Test
    void thresholdHidesDifferencesUpToItsValue() {
        // Only the blue band differs, by 0xc8 - 0x64 = 100.
        PlanarImage a = image(1, 1, 0x646464);
        PlanarImage b = image(1, 1, 0x6464c8);
        // A difference is shown only when it exceeds the threshold: 100 > 99 shows it, 100 > 100
        // does not.
        assertEquals("#", shown(compare(a, b, ImageDeltaKind.CHANGED, 99)));
        assertEquals(".", shown(compare(a, b, ImageDeltaKind.CHANGED, 100)));
    }

    @Test
    void threeWayKindsFollowTheRuleOfEachRole() throws IOException {
        // Pixels: 0 all alike, 1 ONE changed, 2 TWO changed, 3 both changed alike, 4 all differ.
        int a = 0x101010;
        // b and c each move one band by 0xb0 = 176, far above the threshold of 10 used below.
        int b = 0xc01010;
        int c = 0x10c010;
        ImageDifferencer differencer = new ImageDifferencer();
        differencer.setupSource(Role.REF, input(write(dir, "ref.png", "png", 5, 1, a, a, a, a, a)));
        differencer.setupSource(Role.ONE, input(write(dir, "one.png", "png", 5, 1, a, b, a, b, b)));
        differencer.setupSource(Role.TWO, input(write(dir, "two.png", "png", 5, 1, a, a, b, b, c)));
        // The rows encode that ONE is matched against TWO and TWO against REF. REF counts a pixel
        // as changed where either side differs and as same where either side matches, so pixels 1
        // and 2 appear in both. Pixel 4 is only a conflict.
        String[][] expected = { // kind, then REF, ONE, TWO
            {"CHANGED", ".###.", ".##..", "..##."},
            {"SAME", "###..", "#..#.", "##..."},
            {"CONFLICT", "....#", "....#", "....#"}};
        Context ctx = context(Scale.NO, 5, 1, 10, false);
        for (String[] row : expected) {
            ImageDeltaKind kind = ImageDeltaKind.valueOf(row[0]);
            // row[1 + role.ordinal()] relies on Role.values() being REF, ONE, TWO in that order.
            for (Role role : Role.values()) {
                Raster shownPixels = differencer.image(role, kind, ctx).getData();
                assertEquals(row[1 + role.ordinal()], shown(shownPixels), row[0] + " of " + role);
            }
        }
        differencer.dispose();
    }

    @Test
    void comparisonIsCachedPerScaleAndThreshold() throws IOException {
        // b is written once and loaded twice, so only the reload, not new content, can explain the
        // miss after it.
        File b = write(dir, "b.png", "png", 4, 4, 0x202020);
        ImageDifferencer differencer = new ImageDifferencer();
        differencer.setupSource(Role.REF, input(write(dir, "a.png", "png", 4, 4, 0x101010)));
        differencer.setupSource(Role.ONE, input(b));
        PlanarImage first = differencer.image(Role.REF, ImageDeltaKind.CHANGED, context(Scale.NO, 4, 4, 10, false));
        // 1.0 is held as 10000/10000, NO as 1/1: an equal scale, so the same cache entry.
        assertSame(first, differencer.image(Role.REF, ImageDeltaKind.CHANGED,
                context(Scale.create(1.0), 4, 4, 10, false)));
        // The threshold is part of the cache key: 11 against 10 gives a new image.
        assertNotSame(first, differencer.image(Role.REF, ImageDeltaKind.CHANGED, context(Scale.NO, 4, 4, 11, false)));
        differencer.setupSource(Role.ONE, input(b)); // a reloaded input needs a new comparison
        assertNotSame(first, differencer.image(Role.REF, ImageDeltaKind.CHANGED, context(Scale.NO, 4, 4, 10, false)));
        differencer.dispose();
    }
}
