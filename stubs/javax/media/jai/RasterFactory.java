// Stand-in for Java Advanced Imaging (javax.media.jai): factory of component sample models.
package javax.media.jai;

import java.awt.image.BandedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.SampleModel;

/**
 * Creates sample models.
 */
public class RasterFactory {
    private RasterFactory() {
    }

    /**
     * A component sample model of the given type, size and band count: banded when the given
     * model is banded, else pixel-interleaved with band offsets 0..bands-1.
     */
    public static SampleModel createComponentSampleModel(SampleModel sampleModel, int dataType, int width, int height,
            int numBands) {
        if (sampleModel instanceof BandedSampleModel) {
            return new BandedSampleModel(dataType, width, height, numBands);
        }
        final int[] offsets = new int[numBands];
        for (int i = 0; i < numBands; i++) {
            offsets[i] = i;
        }
        return new PixelInterleavedSampleModel(dataType, width, height, numBands, width * numBands, offsets);
    }
}
