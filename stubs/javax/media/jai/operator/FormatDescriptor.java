// Stand-in for Java Advanced Imaging (javax.media.jai.operator): the "Format" operation's convenience factory.
package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

/**
 * Casts samples to another data type, clamping without scaling.
 */
public class FormatDescriptor {
    private FormatDescriptor() {
    }

    /** Creates a deferred "Format" node; hints may be null. */
    public static RenderedOp create(RenderedImage source0, Integer dataType, RenderingHints hints) {
        final ParameterBlock pb = new ParameterBlock();
        pb.addSource(source0);
        pb.add(dataType);
        return JAI.create("Format", pb, hints);
    }
}
