// Stand-in for Java Advanced Imaging (javax.media.jai.operator): the "BandCombine" operation's convenience factory.
package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

/**
 * Linear band combination: one matrix row per destination band, the last column a constant.
 */
public class BandCombineDescriptor {
    private BandCombineDescriptor() {
    }

    /** Creates a deferred "BandCombine" node; hints may be null. */
    public static RenderedOp create(RenderedImage source0, double[][] matrix, RenderingHints hints) {
        final ParameterBlock pb = new ParameterBlock();
        pb.addSource(source0);
        pb.add(matrix);
        return JAI.create("BandCombine", pb, hints);
    }
}
