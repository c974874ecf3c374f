// Stand-in for Java Advanced Imaging (javax.media.jai): an opaque token saying how a RasterAccessor reaches a raster's samples.
package javax.media.jai;

import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;

/**
 * Tells whether samples of a layout can be read in place (byte component layouts) or are copied.
 */
public final class RasterFormatTag {
    private final boolean direct;
    private final int dataType;

    private RasterFormatTag(boolean direct, int dataType) {
        this.direct = direct;
        this.dataType = dataType;
    }

    static RasterFormatTag of(SampleModel sm) {
        return new RasterFormatTag(sm instanceof ComponentSampleModel && sm.getDataType() == DataBuffer.TYPE_BYTE,
                sm.getDataType());
    }

    @Override
    public String toString() {
        return "RasterFormatTag[" + (direct ? "direct" : "copied") + ", type " + dataType + "]";
    }
}
