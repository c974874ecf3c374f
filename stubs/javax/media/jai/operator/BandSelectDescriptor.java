// Stand-in for Java Advanced Imaging (javax.media.jai.operator): the "BandSelect" operation's convenience factory.
package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

/**
 * Selects bands: destination band i is source band bandIndices[i].
 */
public class BandSelectDescriptor {
    private BandSelectDescriptor() {
    }

    /** Creates a deferred "BandSelect" node; hints may be null. */
    public static RenderedOp create(RenderedImage source0, int[] bandIndices, RenderingHints hints) {
        final ParameterBlock pb = new ParameterBlock();
        pb.addSource(source0);
        pb.add(bandIndices);
        return JAI.create("BandSelect", pb, hints);
    }
}
