// Stand-in for Java Advanced Imaging (javax.media.jai): base class of the factories that render an operation.
package javax.media.jai;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.awt.image.renderable.RenderedImageFactory;

/**
 * A rendered-image factory for one operation.
 */
public abstract class CRIFImpl implements RenderedImageFactory {
    protected String operationName;

    public CRIFImpl(String operationName) {
        this.operationName = operationName;
    }

    /** Renders the operation; the block holds the sources and all parameters. */
    @Override
    public abstract RenderedImage create(ParameterBlock paramBlock, RenderingHints renderHints);
}
