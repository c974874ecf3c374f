// Stand-in for Java Advanced Imaging (javax.media.jai.operator): the "Lookup" operation's convenience factory.
package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.JAI;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.RenderedOp;

/**
 * Maps samples through a lookup table.
 */
public class LookupDescriptor {
    private LookupDescriptor() {
    }

    /** Creates a deferred "Lookup" node; hints may be null. */
    public static RenderedOp create(RenderedImage source0, LookupTableJAI table, RenderingHints hints) {
        final ParameterBlock pb = new ParameterBlock();
        pb.addSource(source0);
        pb.add(table);
        return JAI.create("Lookup", pb, hints);
    }
}
