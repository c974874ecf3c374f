// Stand-in for Java Advanced Imaging (javax.media.jai.operator): the "BandMerge" operation's convenience factory.
package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

/**
 * Merges the bands of two images: those of source0, then those of source1.
 */
public class BandMergeDescriptor {
    private BandMergeDescriptor() {
    }

    /** Creates a deferred "BandMerge" node; hints may be null. */
    public static RenderedOp create(RenderedImage source0, RenderedImage source1, RenderingHints hints) {
        final ParameterBlock pb = new ParameterBlock();
        pb.addSource(source0);
        pb.addSource(source1);
        return JAI.create("BandMerge", pb, hints);
    }
}
