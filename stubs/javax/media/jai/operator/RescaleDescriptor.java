// Stand-in for Java Advanced Imaging (javax.media.jai.operator): the "Rescale" operation's convenience factory.
package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

/**
 * Scales and offsets samples per band, rounded and clamped to the data type.
 */
public class RescaleDescriptor {
    private RescaleDescriptor() {
    }

    /** Creates a deferred "Rescale" node; hints may be null. */
    public static RenderedOp create(RenderedImage source0, double[] constants, double[] offsets, RenderingHints hints) {
        final ParameterBlock pb = new ParameterBlock();
        pb.addSource(source0);
        pb.add(constants);
        pb.add(offsets);
        return JAI.create("Rescale", pb, hints);
    }
}
