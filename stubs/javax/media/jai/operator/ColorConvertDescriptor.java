// Stand-in for Java Advanced Imaging (javax.media.jai.operator): the "ColorConvert" operation's convenience factory.
package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

/**
 * Converts the colors to the color space of a color model.
 */
public class ColorConvertDescriptor {
    private ColorConvertDescriptor() {
    }

    /** Creates a deferred "ColorConvert" node; hints may be null. */
    public static RenderedOp create(RenderedImage source0, ColorModel colorModel, RenderingHints hints) {
        final ParameterBlock pb = new ParameterBlock();
        pb.addSource(source0);
        pb.add(colorModel);
        return JAI.create("ColorConvert", pb, hints);
    }
}
