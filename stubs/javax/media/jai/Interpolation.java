// Stand-in for Java Advanced Imaging (javax.media.jai): the interpolation kinds used when resampling.
package javax.media.jai;

/**
 * An interpolation kind. The stand-in's scaling always samples the nearest pixel.
 */
public abstract class Interpolation {
    public static final int INTERP_NEAREST = 0;
    /** Bilinear; accepted, resampled as nearest neighbour. */
    public static final int INTERP_BILINEAR = 1;
    /** Bicubic; accepted, resampled as nearest neighbour. */
    public static final int INTERP_BICUBIC = 2;
    /** Bicubic (second form); accepted, resampled as nearest neighbour. */
    public static final int INTERP_BICUBIC_2 = 3;

    private static final Interpolation[] INSTANCES = new Interpolation[4];

    private final int type;

    Interpolation(int type) {
        this.type = type;
    }

    /** The shared instance of the kind. */
    public static synchronized Interpolation getInstance(int type) {
        if (type < 0 || type >= INSTANCES.length) {
            throw new IllegalArgumentException("Unknown interpolation type: " + type);
        }
        if (INSTANCES[type] == null) {
            // JAI returns InterpolationNearest, InterpolationBilinear and the like; this stub's
            // instance only records the type.
            INSTANCES[type] = new Interpolation(type) {
            };
        }
        return INSTANCES[type];
    }

    @Override
    public String toString() {
        return "Interpolation[" + type + "]";
    }
}
