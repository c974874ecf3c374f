// Stand-in for Java Advanced Imaging (javax.media.jai): the built-in operations (BandSelect, Rescale, Format, BandCombine, Lookup, ColorConvert, BandMerge, Add, Subtract, Scale, SubsampleAverage, Histogram).
package javax.media.jai;

import com.sun.media.jai.util.JDKWorkarounds;

import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.awt.image.renderable.RenderedImageFactory;
import java.util.Arrays;
import java.util.Vector;

/**
 * Registers and implements the built-in operations. Each one is an {@link OpImage} whose
 * {@link Kernel} computes a destination rectangle from source rasters covering it.
 */
final class BuiltinOps {
    private static final String PRODUCT = "com.sun.media.jai";
    private static final Object NO_DEFAULT = OperationDescriptor.NO_PARAMETER_DEFAULT;

    private BuiltinOps() {
    }

    /** Computes the rectangle r of dst from the source rasters. */
    interface Kernel {
        void compute(Raster[] src, WritableRaster dst, Rectangle r);
    }

    /** An operation image driven by a kernel. */
    static class Op extends OpImage {
        private final Kernel kernel;

        Op(Vector<RenderedImage> sources, ImageLayout layout, RenderingHints hints, Kernel kernel) {
            super(sources, layout, hints, true);
            this.kernel = kernel;
        }

        @Override
        protected void computeRect(Raster[] sources, WritableRaster dest, Rectangle destRect) {
            kernel.compute(sources, dest, destRect);
        }
    }

    static void registerAll(OperationRegistry reg) {
        register(reg, "BandSelect", 1, new String[] {"bandIndices"}, new Class<?>[] {int[].class},
                new Object[] {NO_DEFAULT}, BuiltinOps::bandSelect);
        register(reg, "Rescale", 1, new String[] {"constants", "offsets"},
                new Class<?>[] {double[].class, double[].class}, new Object[] {new double[] {1}, new double[] {0}},
                BuiltinOps::rescale);
        register(reg, "Format", 1, new String[] {"dataType"}, new Class<?>[] {Integer.class},
                new Object[] {DataBuffer.TYPE_BYTE}, BuiltinOps::format);
        register(reg, "BandCombine", 1, new String[] {"matrix"}, new Class<?>[] {double[][].class},
                new Object[] {NO_DEFAULT}, BuiltinOps::bandCombine);
        register(reg, "Lookup", 1, new String[] {"table"}, new Class<?>[] {LookupTableJAI.class},
                new Object[] {NO_DEFAULT}, BuiltinOps::lookup);
        register(reg, "ColorConvert", 1, new String[] {"colorModel"}, new Class<?>[] {ColorModel.class},
                new Object[] {NO_DEFAULT}, BuiltinOps::colorConvert);
        register(reg, "BandMerge", 2, new String[0], new Class<?>[0], new Object[0], BuiltinOps::bandMerge);
        register(reg, "Add", 2, new String[0], new Class<?>[0], new Object[0], (pb, h) -> arithmetic(pb, h, 1));
        register(reg, "Subtract", 2, new String[0], new Class<?>[0], new Object[0], (pb, h) -> arithmetic(pb, h, -1));
        register(reg, "Scale", 1, new String[] {"xScale", "yScale", "xTrans", "yTrans", "interpolation"},
                new Class<?>[] {Float.class, Float.class, Float.class, Float.class, Interpolation.class},
                new Object[] {1f, 1f, 0f, 0f, Interpolation.getInstance(Interpolation.INTERP_NEAREST)},
                BuiltinOps::scale);
        register(reg, "SubsampleAverage", 1, new String[] {"scaleX", "scaleY"},
                new Class<?>[] {Double.class, Double.class}, new Object[] {0.5, null}, BuiltinOps::subsampleAverage);
        register(reg, "Histogram", 1, new String[] {"roi", "xPeriod", "yPeriod", "numBins", "lowValue", "highValue"},
                new Class<?>[] {Object.class, Integer.class, Integer.class, int[].class, double[].class, double[].class},
                new Object[] {null, 1, 1, new int[] {256}, new double[] {0}, new double[] {256}},
                BuiltinOps::histogram);
    }

    private static void register(OperationRegistry reg, String name, int numSources, String[] paramNames,
            Class<?>[] paramClasses, Object[] defaults, RenderedImageFactory rif) {
        final String[] sourceNames = new String[numSources];
        final Class<?>[] sourceClasses = new Class<?>[numSources];
        for (int i = 0; i < numSources; i++) {
            sourceNames[i] = "source" + i;
            sourceClasses[i] = RenderedImage.class;
        }
        reg.registerDescriptor(new OperationDescriptorImpl(new String[][] {{"GlobalName", name}, {"LocalName", name},
            {"Vendor", PRODUCT}}, new String[] {"rendered"}, sourceNames, new Class<?>[][] {sourceClasses},
                paramNames, paramClasses, defaults, null) {
        });
        reg.registerFactory("rendered", name, PRODUCT, rif);
    }

    // Layout ---------------------------------------------------------------------------------

    private static Vector<RenderedImage> sources(ParameterBlock pb) {
        final Vector<RenderedImage> v = new Vector<RenderedImage>();
        for (Object s : pb.getSources()) {
            v.add((RenderedImage) s);
        }
        return v;
    }

    /**
     * The complete layout of an operation: the given bounds (the intersection of the sources when
     * null); the tile grid of the hint, else of source 0; the hint's sample model if it has the
     * wanted band count and type, else the given one (a component model of source 0's kind when
     * null); the hint's color model if compatible, else the given one (when null, OpImage falls
     * back to source 0's or a default one).
     */
    private static ImageLayout layout(RenderingHints hints, Vector<RenderedImage> srcs, Rectangle bounds,
            int dataType, int bands, SampleModel opSm, ColorModel opCm) {
        final Object hint = hints == null ? null : hints.get(JAI.KEY_IMAGE_LAYOUT);
        final ImageLayout il = hint instanceof ImageLayout ? ((ImageLayout) hint).clone() : new ImageLayout();
        final RenderedImage src0 = srcs.get(0);
        if (bounds == null) {
            for (RenderedImage s : srcs) {
                final Rectangle b = new Rectangle(s.getMinX(), s.getMinY(), s.getWidth(), s.getHeight());
                bounds = bounds == null ? b : bounds.intersection(b);
            }
            if (bounds.isEmpty()) {
                throw new IllegalArgumentException("The sources do not intersect");
            }
        }
        il.setMinX(bounds.x).setMinY(bounds.y).setWidth(bounds.width).setHeight(bounds.height);
        final int tw = il.getTileWidth(src0);
        final int th = il.getTileHeight(src0);
        il.setTileWidth(tw).setTileHeight(th);
        il.setTileGridXOffset(il.getTileGridXOffset(src0)).setTileGridYOffset(il.getTileGridYOffset(src0));
        SampleModel sm = il.getSampleModel(null);
        if (sm == null || sm.getNumBands() != bands || sm.getDataType() != dataType) {
            sm = opSm != null ? opSm
                    : RasterFactory.createComponentSampleModel(src0.getSampleModel(), dataType, tw, th, bands);
            il.setSampleModel(sm);
        }
        final ColorModel cm = il.getColorModel(null);
        if (cm == null || !JDKWorkarounds.areCompatibleDataModels(sm, cm)) {
            il.setColorModel(opCm != null && JDKWorkarounds.areCompatibleDataModels(sm, opCm) ? opCm : null);
        }
        return il;
    }

    // Sample helpers ----------------------------------------------------------------------------

    private static double[] get(Raster r, Rectangle rect, int band) {
        return r.getSamples(rect.x, rect.y, rect.width, rect.height, band, (double[]) null);
    }

    /** Stores the values, rounded and clamped to the raster's data type. */
    private static void set(WritableRaster r, Rectangle rect, int band, double[] values) {
        final int type = r.getSampleModel().getDataType();
        for (int i = 0; i < values.length; i++) {
            values[i] = clamp(values[i], type);
        }
        r.setSamples(rect.x, rect.y, rect.width, rect.height, band, values);
    }

    private static double clamp(double v, int type) {
        switch (type) {
            case DataBuffer.TYPE_BYTE:
                return Math.max(0, Math.min(255, Math.floor(v + 0.5)));
            case DataBuffer.TYPE_USHORT:
                return Math.max(0, Math.min(65535, Math.floor(v + 0.5)));
            case DataBuffer.TYPE_SHORT:
                return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.floor(v + 0.5)));
            case DataBuffer.TYPE_INT:
                return Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.floor(v + 0.5)));
            default:
                return v;
        }
    }

    private static int typeOf(RenderedImage im) {
        return im.getSampleModel().getDataType();
    }

    // Operations ------------------------------------------------------------------------------

    /** Destination band i is source band bandIndices[i]. */
    private static RenderedImage bandSelect(ParameterBlock pb, RenderingHints hints) {
        final Vector<RenderedImage> srcs = sources(pb);
        final int[] idx = ((int[]) pb.getObjectParameter(0)).clone();
        final int srcBands = srcs.get(0).getSampleModel().getNumBands();
        for (int i : idx) {
            if (i < 0 || i >= srcBands) {
                throw new IllegalArgumentException("BandSelect: no band " + i + " in " + srcBands + " bands");
            }
        }
        return new Op(srcs, layout(hints, srcs, null, typeOf(srcs.get(0)), idx.length, null, null), hints,
                (src, dst, r) -> {
                    for (int b = 0; b < idx.length; b++) {
                        set(dst, r, b, get(src[0], r, idx[b]));
                    }
                });
    }

    /** d = s * constant + offset per band (a short array uses its first entry), rounded and clamped. */
    private static RenderedImage rescale(ParameterBlock pb, RenderingHints hints) {
        final Vector<RenderedImage> srcs = sources(pb);
        final double[] c = (double[]) pb.getObjectParameter(0);
        final double[] o = (double[]) pb.getObjectParameter(1);
        final RenderedImage s0 = srcs.get(0);
        final int bands = s0.getSampleModel().getNumBands();
        return new Op(srcs, layout(hints, srcs, null, typeOf(s0), bands, s0.getSampleModel(), s0.getColorModel()),
                hints, (src, dst, r) -> {
                    for (int b = 0; b < bands; b++) {
                        final double k = c[b < c.length ? b : 0];
                        final double off = o[b < o.length ? b : 0];
                        final double[] v = get(src[0], r, b);
                        for (int i = 0; i < v.length; i++) {
                            v[i] = v[i] * k + off;
                        }
                        set(dst, r, b, v);
                    }
                });
    }

    /**
     * Casts the samples to another data type with clamping (no scaling), one component band per
     * source band; the color model is the source's color space at the new depth.
     */
    private static RenderedImage format(ParameterBlock pb, RenderingHints hints) {
        final Vector<RenderedImage> srcs = sources(pb);
        final int type = (Integer) pb.getObjectParameter(0);
        final RenderedImage s0 = srcs.get(0);
        final int bands = s0.getSampleModel().getNumBands();
        return new Op(srcs, layout(hints, srcs, null, type, bands, null, formatColorModel(s0.getColorModel(), type, bands)),
                hints, (src, dst, r) -> {
                    for (int b = 0; b < bands; b++) {
                        set(dst, r, b, get(src[0], r, b));
                    }
                });
    }

    private static ColorModel formatColorModel(ColorModel cm, int type, int bands) {
        if (cm instanceof IndexColorModel) {
            final IndexColorModel icm = (IndexColorModel) cm;
            if (type != DataBuffer.TYPE_BYTE || bands != 1) {
                return null;
            }
            final int n = Math.min(256, icm.getMapSize());
            final byte[] r = new byte[n], g = new byte[n], b = new byte[n], a = new byte[n];
            for (int i = 0; i < n; i++) {
                r[i] = (byte) icm.getRed(i);
                g[i] = (byte) icm.getGreen(i);
                b[i] = (byte) icm.getBlue(i);
                a[i] = (byte) icm.getAlpha(i);
            }
            return new IndexColorModel(8, n, r, g, b, a);
        }
        if (cm == null || cm.getNumComponents() != bands) {
            return null;
        }
        final int[] bits = new int[bands];
        Arrays.fill(bits, DataBuffer.getDataTypeSize(type));
        final int transparency = cm.hasAlpha() ? cm instanceof ComponentColorModel ? cm.getTransparency()
                : Transparency.TRANSLUCENT : Transparency.OPAQUE;
        return new ComponentColorModel(cm.getColorSpace(), bits, cm.hasAlpha(), cm.isAlphaPremultiplied(),
                transparency, type);
    }

    /** d[i] = sum_j m[i][j] * s[j] + m[i][n]; one row per destination band. */
    private static RenderedImage bandCombine(ParameterBlock pb, RenderingHints hints) {
        final Vector<RenderedImage> srcs = sources(pb);
        final double[][] m = (double[][]) pb.getObjectParameter(0);
        final int n = srcs.get(0).getSampleModel().getNumBands();
        for (double[] row : m) {
            if (row.length != n + 1) {
                throw new IllegalArgumentException("BandCombine: matrix rows need " + (n + 1) + " columns, not "
                        + row.length);
            }
        }
        return new Op(srcs, layout(hints, srcs, null, typeOf(srcs.get(0)), m.length, null, null), hints,
                (src, dst, r) -> {
                    final double[][] s = new double[n][];
                    for (int j = 0; j < n; j++) {
                        s[j] = get(src[0], r, j);
                    }
                    for (int i = 0; i < m.length; i++) {
                        final double[] d = new double[r.width * r.height];
                        for (int p = 0; p < d.length; p++) {
                            double sum = m[i][n];
                            for (int j = 0; j < n; j++) {
                                sum += m[i][j] * s[j][p];
                            }
                            d[p] = sum;
                        }
                        set(dst, r, i, d);
                    }
                });
    }

    /**
     * Byte table lookup: a one-band source gets one destination band per table row; otherwise
     * band b uses row b (or the last row). Indices are clamped to the table.
     */
    private static RenderedImage lookup(ParameterBlock pb, RenderingHints hints) {
        final Vector<RenderedImage> srcs = sources(pb);
        final byte[][] t = ((LookupTableJAI) pb.getObjectParameter(0)).data();
        final int srcBands = srcs.get(0).getSampleModel().getNumBands();
        final int bands = srcBands == 1 ? t.length : srcBands;
        return new Op(srcs, layout(hints, srcs, null, DataBuffer.TYPE_BYTE, bands, null, null), hints,
                (src, dst, r) -> {
                    final int[] s = new int[r.width * r.height];
                    final int[] d = new int[s.length];
                    for (int b = 0; b < bands; b++) {
                        src[0].getSamples(r.x, r.y, r.width, r.height, srcBands == 1 ? 0 : b, s);
                        final byte[] row = t[Math.min(b, t.length - 1)];
                        for (int i = 0; i < s.length; i++) {
                            d[i] = row[Math.max(0, Math.min(row.length - 1, s[i]))] & 0xff;
                        }
                        dst.setSamples(r.x, r.y, r.width, r.height, b, d);
                    }
                });
    }

    /**
     * Converts the color bands from the source color space to the color model's (as
     * ColorConvertOp does; a space without a profile goes to sRGB through its toRGB) and copies alpha rescaled to the destination depth (opaque when the
     * source has none).
     */
    private static RenderedImage colorConvert(ParameterBlock pb, RenderingHints hints) {
        final Vector<RenderedImage> srcs = sources(pb);
        final ColorModel dstCm = (ColorModel) pb.getObjectParameter(0);
        final ColorModel srcCm = srcs.get(0).getColorModel();
        if (srcCm == null) {
            throw new IllegalArgumentException("ColorConvert: the source has no color model");
        }
        final ColorSpace srcCs = srcCm.getColorSpace();
        final ColorSpace dstCs = dstCm.getColorSpace();
        final int srcColors = srcCs.getNumComponents();
        final int dstColors = dstCs.getNumComponents();
        final int bands = dstCm.getNumComponents();
        final RenderingHints h = new RenderingHints(null);
        if (hints != null) {
            h.add(hints);
        }
        final Object hint = h.get(JAI.KEY_IMAGE_LAYOUT);
        h.put(JAI.KEY_IMAGE_LAYOUT, (hint instanceof ImageLayout ? ((ImageLayout) hint).clone() : new ImageLayout())
                .setColorModel(dstCm));
        final int dstType = dstCm.getTransferType();
        return new Op(srcs, layout(h, srcs, null, dstType, bands, null, dstCm), hints, (src, dst, r) -> {
            final Raster colors = src[0].createChild(r.x, r.y, r.width, r.height, r.x, r.y, bandList(srcColors));
            final WritableRaster out = dst.createWritableChild(r.x, r.y, r.width, r.height, r.x, r.y,
                    bandList(dstColors));
            if (!(srcCs instanceof ICC_ColorSpace) && dstCs.isCS_sRGB()) {
                toRGB(colors, srcCm, out, dstCm, r);
            }
            else {
                new ColorConvertOp(srcCs, dstCs, null).filter(colors, out);
            }
            if (dstCm.hasAlpha()) {
                final int dstMax = (1 << dstCm.getComponentSize(bands - 1)) - 1;
                final double[] a;
                if (srcCm.hasAlpha()) {
                    final int alphaBand = srcCm.getNumComponents() - 1;
                    final int srcMax = (1 << srcCm.getComponentSize(alphaBand)) - 1;
                    a = get(src[0], r, alphaBand);
                    for (int i = 0; i < a.length; i++) {
                        a[i] = a[i] * dstMax / srcMax;
                    }
                }
                else {
                    a = new double[r.width * r.height];
                    Arrays.fill(a, dstMax);
                }
                set(dst, r, bands - 1, a);
            }
        });
    }

    /**
     * Converts a color space without a profile straight to sRGB with its toRGB, so the colors are
     * what the space itself defines.
     */
    private static void toRGB(Raster colors, ColorModel srcCm, WritableRaster out, ColorModel dstCm, Rectangle r) {
        final ColorSpace cs = srcCm.getColorSpace();
        final int n = cs.getNumComponents();
        final float[] scale = new float[n];
        for (int i = 0; i < n; i++) {
            scale[i] = (cs.getMaxValue(i) - cs.getMinValue(i)) / ((1 << srcCm.getComponentSize(i)) - 1);
        }
        final float[] in = new float[n];
        final int[] pixel = new int[3];
        final int[] max = {(1 << dstCm.getComponentSize(0)) - 1, (1 << dstCm.getComponentSize(1)) - 1,
            (1 << dstCm.getComponentSize(2)) - 1};
        for (int y = r.y; y < r.y + r.height; y++) {
            for (int x = r.x; x < r.x + r.width; x++) {
                for (int i = 0; i < n; i++) {
                    in[i] = cs.getMinValue(i) + colors.getSample(x, y, i) * scale[i];
                }
                final float[] rgb = cs.toRGB(in);
                for (int i = 0; i < 3; i++) {
                    pixel[i] = Math.max(0, Math.min(max[i], Math.round(rgb[i] * max[i])));
                }
                out.setPixel(x, y, pixel);
            }
        }
    }

    private static int[] bandList(int n) {
        final int[] list = new int[n];
        for (int i = 0; i < n; i++) {
            list[i] = i;
        }
        return list;
    }

    /** The bands of every source, in order. */
    private static RenderedImage bandMerge(ParameterBlock pb, RenderingHints hints) {
        final Vector<RenderedImage> srcs = sources(pb);
        int total = 0;
        for (RenderedImage s : srcs) {
            total += s.getSampleModel().getNumBands();
        }
        return new Op(srcs, layout(hints, srcs, null, typeOf(srcs.get(0)), total, null, null), hints,
                (src, dst, r) -> {
                    int d = 0;
                    for (Raster s : src) {
                        for (int b = 0; b < s.getNumBands(); b++) {
                            set(dst, r, d++, get(s, r, b));
                        }
                    }
                });
    }

    /** s0 + sign * s1 per band, clamped; band b of source 1 is its band b or its last one. */
    private static RenderedImage arithmetic(ParameterBlock pb, RenderingHints hints, int sign) {
        final Vector<RenderedImage> srcs = sources(pb);
        final RenderedImage s0 = srcs.get(0);
        final int bands = s0.getSampleModel().getNumBands();
        final int bands1 = srcs.get(1).getSampleModel().getNumBands();
        // The destination always has source 0's band count, and source 1's last band is reused for
        // the missing ones. JAI's Add instead takes the smaller band count, unless one source has
        // a single band, which is then applied to every band of the other.
        return new Op(srcs, layout(hints, srcs, null, typeOf(s0), bands, null, s0.getColorModel()), hints,
                (src, dst, r) -> {
                    for (int b = 0; b < bands; b++) {
                        final double[] v = get(src[0], r, b);
                        final double[] w = get(src[1], r, Math.min(b, bands1 - 1));
                        for (int i = 0; i < v.length; i++) {
                            v[i] += sign * w[i];
                        }
                        set(dst, r, b, v);
                    }
                });
    }

    /** Nearest-neighbour scaling: d(x, y) = s(floor((x + 0.5 - tx) / sx), ...). */
    private static RenderedImage scale(ParameterBlock pb, RenderingHints hints) {
        final Vector<RenderedImage> srcs = sources(pb);
        final double sx = (Float) pb.getObjectParameter(0);
        final double sy = (Float) pb.getObjectParameter(1);
        final double tx = (Float) pb.getObjectParameter(2);
        final double ty = (Float) pb.getObjectParameter(3);
        // The interpolation parameter is never read, so this stub always scales by nearest
        // neighbour, unlike JAI's Scale, which uses the given Interpolation such as bilinear or
        // bicubic.
        return new ResampleOp(srcs, hints, sx, sy, tx, ty, false);
    }

    /** Averages the source block behind each destination pixel (scales at most 1). */
    private static RenderedImage subsampleAverage(ParameterBlock pb, RenderingHints hints) {
        final Vector<RenderedImage> srcs = sources(pb);
        final double sx = (Double) pb.getObjectParameter(0);
        final Object y = pb.getObjectParameter(1);
        final double sy = y == null ? sx : (Double) y;
        if (sx <= 0 || sx > 1 || sy <= 0 || sy > 1) {
            throw new IllegalArgumentException("SubsampleAverage: scales must be in (0, 1]: " + sx + ", " + sy);
        }
        return new ResampleOp(srcs, hints, sx, sy, 0, 0, true);
    }

    /** Scaling by nearest neighbour or by block average. */
    private static final class ResampleOp extends OpImage {
        private final double sx, sy, tx, ty;
        private final boolean average;

        ResampleOp(Vector<RenderedImage> srcs, RenderingHints hints, double sx, double sy, double tx, double ty,
                boolean average) {
            super(srcs, layout(hints, srcs, bounds(srcs.get(0), sx, sy, tx, ty), typeOf(srcs.get(0)),
                    srcs.get(0).getSampleModel().getNumBands(), srcs.get(0).getSampleModel(),
                    srcs.get(0).getColorModel()), hints, false);
            if (sx <= 0 || sy <= 0) {
                throw new IllegalArgumentException("Scale factors must be positive: " + sx + ", " + sy);
            }
            this.sx = sx;
            this.sy = sy;
            this.tx = tx;
            this.ty = ty;
            this.average = average;
        }

        private static Rectangle bounds(RenderedImage s, double sx, double sy, double tx, double ty) {
            final int x0 = (int) Math.ceil(sx * s.getMinX() + tx - 0.5);
            final int y0 = (int) Math.ceil(sy * s.getMinY() + ty - 0.5);
            final int x1 = (int) Math.ceil(sx * (s.getMinX() + s.getWidth()) + tx - 0.5);
            final int y1 = (int) Math.ceil(sy * (s.getMinY() + s.getHeight()) + ty - 0.5);
            return new Rectangle(x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0));
        }

        /** First source coordinate behind destination coordinate d. */
        private static int lo(int d, double s, double t, boolean average) {
            return (int) Math.floor(average ? (d - t) / s : (d + 0.5 - t) / s);
        }

        /** End (exclusive) of the source coordinates behind destination coordinate d. */
        private static int hi(int d, double s, double t, boolean average) {
            final int lo = lo(d, s, t, average);
            return average ? Math.max(lo + 1, (int) Math.floor((d + 1 - t) / s)) : lo + 1;
        }

        @Override
        Rectangle mapDestRect(Rectangle r, int sourceIndex) {
            final int x0 = lo(r.x, sx, tx, average), x1 = hi(r.x + r.width - 1, sx, tx, average);
            final int y0 = lo(r.y, sy, ty, average), y1 = hi(r.y + r.height - 1, sy, ty, average);
            final Rectangle s = new Rectangle(x0, y0, x1 - x0, y1 - y0).intersection(getSourceImage(0).getBounds());
            if (s.isEmpty()) {
                // Clamp to the nearest source edge pixel.
                final Rectangle b = getSourceImage(0).getBounds();
                final int cx = Math.max(b.x, Math.min(b.x + b.width - 1, x0));
                final int cy = Math.max(b.y, Math.min(b.y + b.height - 1, y0));
                return new Rectangle(cx, cy, 1, 1);
            }
            return s;
        }

        @Override
        protected void computeRect(Raster[] sources, WritableRaster dest, Rectangle r) {
            final Raster s = sources[0];
            final Rectangle sb = s.getBounds();
            for (int b = 0; b < s.getNumBands(); b++) {
                final double[] in = get(s, sb, b);
                final double[] out = new double[r.width * r.height];
                for (int y = 0; y < r.height; y++) {
                    final int ylo = clip(lo(r.y + y, sy, ty, average), sb.y, sb.height);
                    final int yhi = Math.max(ylo + 1, clip(hi(r.y + y, sy, ty, average), sb.y, sb.height + 1));
                    for (int x = 0; x < r.width; x++) {
                        final int xlo = clip(lo(r.x + x, sx, tx, average), sb.x, sb.width);
                        final int xhi = Math.max(xlo + 1, clip(hi(r.x + x, sx, tx, average), sb.x, sb.width + 1));
                        double sum = 0;
                        for (int yy = ylo; yy < yhi; yy++) {
                            for (int xx = xlo; xx < xhi; xx++) {
                                sum += in[(yy - sb.y) * sb.width + (xx - sb.x)];
                            }
                        }
                        out[y * r.width + x] = sum / ((yhi - ylo) * (xhi - xlo));
                    }
                }
                set(dest, r, b, out);
            }
        }

        private static int clip(int v, int start, int length) {
            return Math.max(start, Math.min(start + length - 1, v));
        }
    }

    /**
     * Passes the source through; the property "histogram" is a {@link Histogram} of the whole
     * image, sampled every xPeriod/yPeriod pixels, computed when first asked for.
     */
    private static RenderedImage histogram(ParameterBlock pb, RenderingHints hints) {
        final Vector<RenderedImage> srcs = sources(pb);
        // A region of interest is refused here, unlike JAI's Histogram, which counts only the
        // pixels inside the given ROI.
        if (pb.getObjectParameter(0) != null) {
            throw new IllegalArgumentException("Histogram: a region of interest is not supported");
        }
        final int xPeriod = (Integer) pb.getObjectParameter(1);
        final int yPeriod = (Integer) pb.getObjectParameter(2);
        final int[] numBins = (int[]) pb.getObjectParameter(3);
        final double[] low = (double[]) pb.getObjectParameter(4);
        final double[] high = (double[]) pb.getObjectParameter(5);
        if (xPeriod < 1 || yPeriod < 1) {
            throw new IllegalArgumentException("Histogram: periods must be positive");
        }
        final RenderedImage s0 = srcs.get(0);
        final int bands = s0.getSampleModel().getNumBands();
        final ImageLayout il = layout(hints, srcs, null, typeOf(s0), bands, s0.getSampleModel(), s0.getColorModel());
        return new Op(srcs, il, hints, (src, dst, r) -> dst.setRect(src[0])) {
            private Histogram histogram;

            @Override
            public synchronized Object getProperty(String name) {
                if (!"histogram".equalsIgnoreCase(name)) {
                    return super.getProperty(name);
                }
                if (histogram == null) {
                    final Histogram h = new Histogram(bands, numBins, low, high);
                    final PlanarImage s = getSourceImage(0);
                    final Raster data = s.getData();
                    for (int y = s.getMinY(); y < s.getMinY() + s.getHeight(); y += yPeriod) {
                        for (int x = s.getMinX(); x < s.getMinX() + s.getWidth(); x += xPeriod) {
                            for (int b = 0; b < bands; b++) {
                                h.count(b, data.getSampleDouble(x, y, b));
                            }
                        }
                    }
                    histogram = h;
                }
                return histogram;
            }
        };
    }
}
