package com.garmedor.image.internal.common.operation;

import com.sun.media.jai.opimage.RIFUtil;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.util.Collection;
import java.util.Vector;

import javax.media.jai.CRIFImpl;
import javax.media.jai.ImageLayout;

public class CompareCRIF extends CRIFImpl {
    private static Vector<RenderedImage> vectorize(Collection<RenderedImage> sources) {
        final Vector<RenderedImage> result = new Vector<RenderedImage>(sources.size());
        for (RenderedImage source : sources) {
            result.add(source);
        }
        return result;
    }
	/**
	 * Constructor.
	 */
	public CompareCRIF() {
		super("compare");
	}

	/*
	 * Creates a new CompareOpImage comparing the images of the source
	 * collection, configured by the parameters of the block.
	 * 
	 * @param args the parameter block holding the source image collection
	 * 
	 * @param hints optional rendering hints
	 */
	@SuppressWarnings("unchecked")
    @Override
    public RenderedImage create(ParameterBlock args, RenderingHints hints) {
	    // A null or layout-less hints map gives a null layout.
	    final ImageLayout layout = RIFUtil.getImageLayoutHint(hints);
		// Source 0 must be a Collection of images; it is copied into a Vector in iteration order,
		// which fixes the order the compare image sees its sources.
		final Vector<RenderedImage> sources = vectorize((Collection<RenderedImage>) args.getSource(0));
		// Parameter indices must match the order of paramNames in CompareDescriptor: mode,
		// lightfactor, checkered, threshold, ancestor. A reordered list would cause
		// ClassCastExceptions here.
		return new CompareOpImage.Builder()
            .sources(sources)
            .deltaKind((ImageDeltaKind)args.getObjectParameter(0))
            .lightFactor((Double)args.getObjectParameter(1))
            .drawCB((Boolean)args.getObjectParameter(2))
            .threshold((Integer)args.getObjectParameter(3))
            .firstSrcAncestor((Boolean)args.getObjectParameter(4))
            .renderHints(hints)
            .layout(layout)
            .build();
	}
}
