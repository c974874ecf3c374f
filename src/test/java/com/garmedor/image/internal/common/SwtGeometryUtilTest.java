package com.garmedor.image.internal.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.awt.geom.Ellipse2D;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/** AWT shapes become SWT paths; curved segments are skipped. */
class SwtGeometryUtilTest {

    @Test
    void curvedSegmentsAreSkipped() {
        // A Path holds an OS resource, so it is disposed in finally even when the assertion fails.
        Path path = new Path(Display.getDefault());
        try {
            // An ellipse is made only of curves, so only the move and the close remain.
            SwtGeometryUtil.pathFromShape(new Ellipse2D.Double(0, 0, 10, 10), path);
            // The path library starts a new subpath after a close.
            assertArrayEquals(new byte[] {SWT.PATH_MOVE_TO, SWT.PATH_CLOSE}, Arrays.copyOf(path.getPathData().types, 2));
        } finally {
            path.dispose();
        }
    }
}
