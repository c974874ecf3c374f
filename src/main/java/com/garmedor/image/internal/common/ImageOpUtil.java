package com.garmedor.image.internal.common;

import com.garmedor.image.internal.ImageLoader;
import com.garmedor.image.internal.ImageLog;
import com.garmedor.image.internal.Msg;
import com.garmedor.image.internal.common.operation.CompareDescriptor;
import com.garmedor.image.internal.common.operation.ImageDeltaKind;
import com.garmedor.script.Role;
import com.deltopia.util.logging.ToString;

import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.renderable.ParameterBlock;
import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.imageio.IIOException;
import javax.imageio.stream.ImageInputStream;
import javax.media.jai.Histogram;
import javax.media.jai.ImageLayout;
import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.BandCombineDescriptor;
import javax.media.jai.operator.BandMergeDescriptor;
import javax.media.jai.operator.BandSelectDescriptor;
import javax.media.jai.operator.ColorConvertDescriptor;
import javax.media.jai.operator.FormatDescriptor;
import javax.media.jai.operator.LookupDescriptor;
import javax.media.jai.operator.RescaleDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manipulate JAI operations.
 */
public final class ImageOpUtil {

    /** Log. */
    private static final Logger LOG = LoggerFactory
            .getLogger(ImageOpUtil.class.getName());
    private static final boolean TRACE_INEFFECTIVE_CONVERT = false;

    /** To disable use of subsample average operator in {@link #scale}. */
    private static final boolean USE_SUBSAMPLE_IN_SCALE = false;

    static {
        // Registers the "Compare" operator once per class load, before compare() can call
        // JAI.create with it.
        CompareDescriptor.register();
    }

    /** Singleton. */
    private ImageOpUtil() {
        super();
    }

    /**
     * Add 2 images.
     *
     * @param image1 --- image 1, non-{@code null}
     * @param image2 --- image 2 to add into image 1, non-{@code null}
     * @return result images
     * @throws NullPointerException if parameter is {@code null}
     * @see "JAI operator: Add"
     */
    public static final PlanarImage add(RenderedImage image1, RenderedImage image2) {
        if (image1 == null) {
            throw new NullPointerException("image 1"); //$NON-NLS-1$
        }
        if (image2 == null) {
            throw new NullPointerException("image 2"); //$NON-NLS-1$
        }
        final ParameterBlock pb = new ParameterBlock();
        pb.addSource(image1);
        pb.addSource(image2);
        return JAI.create("Add", pb); //$NON-NLS-1$
    }

    /**
     * Compare between reference and test images, return result image, marking difference area.
     *
     * @param role --- role of the comparison, {@link Role#REF} or another role
     * @param image1 --- image 1
     * @param image2 --- image 2
     * @param image3 --- image 3 of a three-way comparison, maybe {@code null}
     * @param deltaKind --- kind of the image delta
     * @param lightFactor --- how much the differences lighten the shown pixels
     * @param threshold --- comparison threshold
     * @param hints --- optional rendering hints, maybe {@code null}
     * @return rendered op
     * @see CompareDescriptor
     */
    public static final PlanarImage compare(Role role, RenderedImage image1, RenderedImage image2, RenderedImage image3,
            ImageDeltaKind deltaKind, double lightFactor, int threshold, RenderingHints hints) {

        final List<RenderedImage> sourcesList = new ArrayList<RenderedImage>();
        sourcesList.add(image1);
        sourcesList.add(image2);
        if (image3 != null) {
            sourcesList.add(image3);
        }
        final ParameterBlock pb = new ParameterBlock();
        // The list is added as one source entry, so the operator receives 2 or 3 images in it.
        pb.addSource(sourcesList);
        pb.add(deltaKind);
        pb.add(lightFactor);
        // Order of parameters must match the Compare descriptor: kind, light factor, a fixed false
        // checkerboard flag, threshold, then whether the role is REF.
        pb.add(Boolean.FALSE);
        pb.add(threshold);
        pb.add(Boolean.valueOf(role == Role.REF));

        return JAI.create("Compare", pb, hints); //$NON-NLS-1$
    }

    /**
     * Convert a {@link PlanarImage} pixels from original number of bits to 8-bit.
     * The image is returned unchanged if all its components are already 8-bit.
     *
     * @param image --- image source
     * @param hints --- rendering hints, maybe {@code null}
     * @return a 8-bit image
     */
    private final static PlanarImage convert8bits(PlanarImage image, RenderingHints hints) {
        final ColorModel colorModel = image.getColorModel();

        // Rescale data to 8-bit samples.
        int old8count = 0;
        final int[] bitSize = colorModel.getComponentSize();
        final double[] constants = new double[bitSize.length];
        final double[] offsets = new double[bitSize.length];
        for (int i = 0; i < bitSize.length; i++) {
            if (bitSize[i] == 8) {
                old8count++;
            }
            // Maps the full sample range onto 0..255, e.g. 16 bits gives 255/65536, so 65535
            // becomes about 254.996. A component size of 32 or more would shift past the int
            // width.
            constants[i] = 255.0 / (1 << bitSize[i]);
            offsets[i] = 0;
        }

        // skip if no real change
        if (old8count == bitSize.length) {
            // Returning early keeps the source op and avoids an extra Rescale node in the chain.
            return image;
        }

        return RescaleDescriptor.create(image, constants, offsets, hints);
    }

    /**
     * Convert to non-indexed Component Color Model.
     * <ul>
     * <li>Convert the data type to {@link DataBuffer#TYPE_BYTE} if not</li>
     * <li>For color spaces other than RGB and gray, combine the bands into 3 bands</li>
     * <li>Do nothing if the color model is already a {@link ComponentColorModel}</li>
     * <li>Otherwise, format to an sRGB component color model</li>
     * </ul>
     *
     * @param opSrc --- the source operation
     * @return color model converted
     */
    public static RenderedOp convertToComponentColorModel(RenderedOp opSrc) throws IllegalArgumentException {
        final SampleModel sampleModel = opSrc.getSampleModel();

        // convert to byte data
        if (sampleModel.getDataType() != DataBuffer.TYPE_BYTE) {
            // Runs before the colour-space test, so the later branches always see byte data.
            opSrc = FormatDescriptor.create(opSrc, Integer.valueOf(DataBuffer.TYPE_BYTE), null);
        }

        int colorSpaceType = opSrc.getColorModel().getColorSpace().getType();

        if (colorSpaceType == ColorSpace.TYPE_RGB || colorSpaceType == ColorSpace.TYPE_GRAY) {

            ColorModel srcColorModel = opSrc.getColorModel();

            //Skip if image has a correct color model
            if (srcColorModel instanceof ComponentColorModel) {
                return opSrc;
            }

            ParameterBlock pb = new ParameterBlock();
            pb.addSource(opSrc);
            pb.add(opSrc.getSampleModel().getTransferType());

            ImageLayout imageLayout = new ImageLayout();

            int dataSize = 0;
            // The data type is byte after the step above, so only the 8-bit case is expected here;
            // the other sizes cover the transfer type in general.
            switch (opSrc.getSampleModel().getTransferType()) {
                case DataBuffer.TYPE_BYTE:
                    dataSize = 8;
                    break;
                case DataBuffer.TYPE_USHORT:
                case DataBuffer.TYPE_SHORT:
                    dataSize = 16;
                    break;
                case DataBuffer.TYPE_INT:
                case DataBuffer.TYPE_FLOAT:
                    dataSize = 32;
                    break;
                case DataBuffer.TYPE_DOUBLE:
                    dataSize = 64;
                    break;
                default:
                    throw new IllegalArgumentException("Incorrect data type for an index color model.");
            }

            //Build a generic componentmodel to allow any color.
            int transparency = opSrc.getColorModel().getTransparency();
            ColorModel colorModel;

            // Any non-opaque source gets four bands with non-premultiplied alpha, so the alpha is
            // kept.
            if (transparency != Transparency.OPAQUE) {
                colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[]{dataSize, dataSize, dataSize, dataSize},
                        true, false, ComponentColorModel.TRANSLUCENT, opSrc.getSampleModel().getTransferType());
            } else {
                colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[]{dataSize, dataSize, dataSize},
                        false, false, transparency, opSrc.getSampleModel().getTransferType());
            }

            imageLayout.setColorModel(colorModel);
            imageLayout.setSampleModel(colorModel.createCompatibleSampleModel(opSrc.getWidth(), opSrc.getHeight()));
            return JAI.create("format", pb, new RenderingHints(JAI.KEY_IMAGE_LAYOUT, imageLayout));
        }
        else {
            //Other color spaces: use bandcombine to build 3 bands
            double[][] matrix;

            // Each output band takes source band 0 plus a zero constant; the last column is the
            // JAI bandcombine offset. Every band other than the first is dropped.
            matrix = new double[][]{
                {1.0d, 0.0d},
                {1.0d, 0.0d},
                    {1.0d, 0.0d}
            };

            ParameterBlock parameterBlock = new ParameterBlock();
            parameterBlock.addSource(opSrc);
            parameterBlock.add(matrix);
            return JAI.create("bandcombine", parameterBlock, null);
        }
    }

    /**
     * Force the image to be an 8-bit sRGB component one.
     * If not the case, JAI operators are applied to it to change its data type and
     * color model. A CMYK image with alpha and 5 bands keeps its alpha band, merged back after the conversion.
     *
     * @param image The image to transform
     * @return the converted image, or the image as it was if no conversion is needed.
     * @throws IIOException if the image has more than 4 bands and is not a 5 bands CMYK + alpha image.
     */
    public final static PlanarImage convertToRGB(PlanarImage image)
            throws IIOException {
        assert image != null;
        assert image.getSampleModel() != null;
        assert image.getColorModel() != null;

        // Image has too many bands: only CMYK + alpha is accepted
        RenderedOp cmykSelOp = null;
        final int numBands = image.getSampleModel().getNumBands();
        // More than four bands is only accepted as CMYK plus alpha; any other layout fails with
        // IIOException.
        if (numBands > 4) {
            final ColorModel cmo = image.getColorModel();
            //Case of a CMYK image with a Alpha channel: keep the alpha band apart
            if (cmo.getColorSpace().getType() == ColorSpace.TYPE_CMYK && cmo.hasAlpha() && numBands == 5) {
                // Band 4 is the alpha band; it is set aside here and merged back after the four
                // colour bands are converted.
                cmykSelOp = BandSelectDescriptor.create(image, new int[]{4}, null);
                // The retained layout declares the four CMYK bands opaque, so colour conversion
                // does not look for an alpha band.
                ColorModel retainCM = new ComponentColorModel(cmo.getColorSpace(), new int[]{8, 8, 8, 8}, false, false,
                        ComponentColorModel.OPAQUE, cmo.getTransferType());
                ImageLayout layout = new ImageLayout();
                layout.setColorModel(retainCM);
                RenderingHints hints = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, layout);

                image = BandSelectDescriptor.create(image, new int[]{0, 1, 2, 3}, hints);

            } else {
                // If that's other than CMYK + 1 alpha, the image can't be loaded
                ImageLog.error(new ToString()
                        .append("Image with more than 4 bands:\n\tSampleModel", image.getSampleModel()) //$NON-NLS-1$
                        .append(",\n\tColorModel", image.getColorModel()) //$NON-NLS-1$
                        .toString());
                throw new IIOException(ImageLoader.composeErrorMessage(Msg.ImageLoader_errInvalidParams));
            }
        }

        // Also accepts RGB spaces that are not sRGB when they carry alpha.
        if (isRGBComponent(image.getColorModel()) && image.getSampleModel().getDataType() == DataBuffer.TYPE_BYTE) {
            return image;
        }

        final ColorModel colorModelRGB = ImageUtil.getRGBColorModel(image.getColorModel());
        ImageLayout layout = new ImageLayout();
        layout.setColorModel(colorModelRGB);
        layout.setSampleModel(colorModelRGB.createCompatibleSampleModel(image.getWidth(), image.getHeight()));
        final RenderingHints layoutHint = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, layout);

        //Rescale data to 8-bit if needed
        if (image.getColorModel() instanceof ComponentColorModel) {
            // Only component models are rescaled. Indexed samples are palette indices and must not
            // be scaled.
            image = convert8bits(image, null);
        }

        // Convert the data type to byte first; the RGB layout is used unless the image is gray.
        if (image.getSampleModel().getDataType() != DataBuffer.TYPE_BYTE) {
            // Gray images keep their own layout, because forcing the RGB layout would need three
            // bands from one.
            boolean useRgbLayout = image.getColorModel().getColorSpace().getType() != ColorSpace.TYPE_GRAY;
            RenderedOp formatOp = FormatDescriptor.create(image, DataBuffer.TYPE_BYTE, useRgbLayout ? layoutHint : null);
            assert formatOp.getSampleModel().getDataType() == DataBuffer.TYPE_BYTE;
            assert !useRgbLayout || formatOp.getColorModel().getTransparency() == colorModelRGB.getTransparency();
            image = formatOp;
        }

        // Already an sRGB component image
        final ColorModel cmt = image.getColorModel();
        if (cmt instanceof ComponentColorModel && cmt.getColorSpace().isCS_sRGB()) {
            return image;
        }

        // Gray with alpha is expanded to RGB bands by hand.
        RenderedOp result = null;
        // Gray with alpha copies band 0 into R, G and B, and band 1 into alpha.
        if ((cmt.getColorSpace().getType() == ColorSpace.TYPE_GRAY)
                && cmt.hasAlpha()) {
            final double[] matrixRGB = {1.0d, 0.0d, 0.0d};
            result = BandCombineDescriptor.create(image,
                    new double[][]{matrixRGB, matrixRGB, matrixRGB, {0.0d, 1.0d, 0.0d}}, layoutHint);
        } //...or if it's an Indexed, creates the lookup table.
        else if (cmt instanceof IndexColorModel) {
            IndexColorModel icm = (IndexColorModel) cmt;
            final boolean hasAlpha = ImageUtil.hasTransparency(cmt);
            // One row per output band; the alpha row is filled only when the palette is not
            // opaque.
            byte[][] lut = new byte[hasAlpha ? 4 : 3][icm.getMapSize()];
            icm.getReds(lut[0]);
            icm.getGreens(lut[1]);
            icm.getBlues(lut[2]);
            if (lut.length > 3) {
                icm.getAlphas(lut[3]);
            }
            result = LookupDescriptor.create(image, new LookupTableJAI(lut), layoutHint);
        } else {
            result = ColorConvertDescriptor.create(image, colorModelRGB, layoutHint);
        }

        if (cmykSelOp != null) {
            // The merged alpha goes after the RGB bands, giving R, G, B, A.
            result = BandMergeDescriptor.create(result, cmykSelOp, null);
        }

        assert result.getSampleModel().getDataType() == DataBuffer.TYPE_BYTE;
        assert result.getColorModel().getColorSpace().isCS_sRGB();
        return result;
    }

    /**
     * Get the histogram with 256 bins.
     *
     * @param image --- rendered image
     * @return an array of size 256
     * @throws NullPointerException if a parameter is {@code null}
     */
    public static final int[] histogram(PlanarImage image) {
        if (image == null) {
            throw new NullPointerException("image");
        }

        // Setup the histogram dimensions.
        final int[] bins = new int[]{256};
        final double[] low = new double[]{0};
        // 256 bins over [0,256) gives each 8-bit value its own bin. Only band 0 is read below.
        final double[] high = new double[]{256};

        // Create the histogram
        final ParameterBlock pb = new ParameterBlock();
        pb.addSource(image);
        pb.add(null); /* The ROI */
        pb.add(1); /* Sampling */
        pb.add(1); /* Periods */
        pb.add(bins);
        pb.add(low);
        pb.add(high);

        RenderedOp histOp = JAI.create("histogram",
                pb, null); /* hints */

        // The histogram op computes its result when the property is read.
        Histogram result = (Histogram) histOp.getProperty("histogram");

        // Getting the result
        final int[] hist = new int[result.getNumBins(0)];
        for (int i = 0; i < result.getNumBins(0); i++) {
            hist[i] = result.getBinSize(0, i);
        }

        return hist;
    }

    /**
     * Check if the <code>ColorModel</code> is an sRGB component one, or an RGB component one with alpha.
     *
     * @param cm ColorModel to check
     * @return <code>true</code> if so, <code>false</code> otherwise
     */
    private static final boolean isRGBComponent(ColorModel cm) {
        return cm instanceof ComponentColorModel &&
                (cm.getColorSpace().isCS_sRGB() ||
                (cm.getColorSpace().getType() == ColorSpace.TYPE_RGB && cm.hasAlpha()));
    }

    /**
     * Scale an image by providing the ratio.
     * <p>
     * Ratios differing by less than 0.001 are treated as equal.
     *
     * @param image --- rendered image
     * @param ratioX --- scaling factor towards X axis, float &gt;&#61; 0
     * @param ratioY --- scaling factor towards Y axis, float &gt;&#61; 0
     * @param interpolation --- interpolation to use on scaling, minimum {@link Interpolation#INTERP_NEAREST} or some (overinterpolated) like
     *   {@link Interpolation#INTERP_BICUBIC_2}.
     *   <br>Default value is Interpolation#INTERP_NEAREST
     * @return resulted image
     * @throws NullPointerException if a parameter is <code>null</code>
     */
    public static final PlanarImage scale(PlanarImage image, double ratioX, double ratioY, Interpolation interpolation)
            throws NullPointerException {
        if (image == null) {
            throw new NullPointerException("image");
        }

        // Near-equal ratios are made exactly equal, so both axes scale alike; e.g. 0.5 and 0.5004
        // become 0.5.
        if (Math.abs(ratioX - ratioY) < 1.0E-03D) {
            ratioY = ratioX;
        }

        // The subsample path is disabled by its constant; Scale always runs now.
        return USE_SUBSAMPLE_IN_SCALE
                ? subsampleOp(image, ratioX, ratioY, interpolation)
                : scaleOp(image, (float) ratioX, (float) ratioY, interpolation);
    }

    /**
     * Scale an image.
     *
     * @param image --- rendered image
     * @param ratioX --- scaling factor towards X axis
     * @param ratioY --- scaling factor towards Y axis
     * @param interpolation --- interpolation to use on scaling, maybe {@code null} for default to {@link Interpolation#INTERP_NEAREST}
     * @return resulted image
     * @throws NullPointerException if a parameter is {@code null}
     * @see "JAI operation: Scale"
     */
    private static final PlanarImage scaleOp(PlanarImage image, float ratioX, float ratioY, Interpolation interpolation)
            throws NullPointerException {
        if (image == null) {
            throw new NullPointerException("image");
        }

        // Set scale factors
        final ParameterBlock pb = new ParameterBlock();
        pb.addSource(image);
        pb.add(ratioX); // The x scaling factor.
        pb.add(ratioY); // The y scaling factor.
        pb.add(0.0f); // The x translation factor.
        pb.add(0.0f); // The y translation factor.

        if (interpolation == null) {
            interpolation = Interpolation.getInstance(Interpolation.INTERP_NEAREST);
        }

        // NN = 0 LINEAR = 1 BICUBIC = 2    [2b=3]
        pb.add(interpolation);

        return JAI.create("scale", pb);
    }

    /**
     * Resize the image source, not changing X/Y ratio.
     * The function uses the 'Scale' JAI operator with default interpolation.
     *
     * @param image --- rendered image
     * @param ratio --- scaling factor towards both axes
     * @return image scaled
     * @throws NullPointerException if a parameter is <code>null</code>
     */
    public static final PlanarImage scaleSame(PlanarImage image, double ratio)
            throws NullPointerException {
        if (image == null) {
            throw new NullPointerException("image");
        }

        return scaleOp(image, (float) ratio, (float) ratio, null);
    }

    /**
     * Scale an image by providing the ratio, using the <code>SubsampleAverage</code> operator.
     *
     * @param image --- rendered image
     * @param ratioX --- scaling factor towards X axis
     * @param ratioY --- scaling factor towards Y axis
     * @param interpolation --- interpolation to use on scaling, maybe {@code null} for default to {@link Interpolation#INTERP_NEAREST}
     * @return scaled source image
     * @throws NullPointerException if a parameter is {@code null}
     * @see "JAI operation: SubsampleAverage"
     */
    private static final PlanarImage subsampleOp(PlanarImage image, double ratioX, double ratioY, Interpolation interpolation)
            throws NullPointerException {
        if (image == null) {
            throw new NullPointerException("image");
        }

        final ParameterBlock pb = new ParameterBlock();
        pb.addSource(image);
        pb.add(ratioX);
        pb.add(ratioY);

        // nearest neighbor by default
        if (interpolation == null) {
            interpolation = Interpolation.getInstance(Interpolation.INTERP_NEAREST);
        }

        return JAI.create("SubsampleAverage",
                pb, new RenderingHints(JAI.KEY_INTERPOLATION, interpolation));
    }

    /**
     * Subtract 2 images, return the result image.
     *
     * @param image1 --- image 1, and image 1 - image 2 = result image
     * @param image2 --- image 2, non-{@code null}
     * @return result image, never {@code null}
     * @throws NullPointerException if an image is {@code null}
     * @see "JAI operator: Subtract"
     */
    public static final PlanarImage subtract(RenderedImage image1, RenderedImage image2) throws NullPointerException {
        if (image1 == null) {
            throw new NullPointerException("image 1");
        }
        if (image2 == null) {
            throw new NullPointerException("image 2");
        }

        final ParameterBlock pb = new ParameterBlock();
        pb.addSource(image1);
        pb.addSource(image2);
        return JAI.create("Subtract", pb);
    }

    /**
     * Try to dispose <code>PlanarImage</code>, with its sinks and sources.
     * Closeable parameters of the operations, e.g. <code>ImageInputStream</code>, are closed too.
     *
     * @param image --- image to be aggressively dispose
     */
    public final static void disposePlanarImageChain(PlanarImage image) {
        assert image != null;

        // The set stops repeats, as a chain can reach the same image by more than one path.
        disposePlanarImageChain(image, new HashSet<PlanarImage>());
    }

    /**
     * Aggressively dispose JAI data: source + sink of each RenderedImage chain.
     *
     * @param image --- image to be aggressively dispose
     * @param processed - list of PlanarImages already processed
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void disposePlanarImageChain(PlanarImage image, HashSet<PlanarImage> processed) {
        // Marked before sources are visited, so shared or cyclic links end here.
        if (processed.contains(image)) {
            return;
        }

        Collection<Object> sinks = image.getSinks();
        if (sinks != null) {
            for (Object r : sinks) {
                if (r instanceof PlanarImage) {
                    PlanarImage sink = (PlanarImage) r;
                    if (!processed.contains(sink)) {
                        // Sinks are disposed but not followed further; only sources are walked
                        // recursively.
                        sink.dispose();
                        processed.add(sink);
                    }
                }
            }
        }

        image.dispose();
        processed.add(image);

        Collection<Object> sources = image.getSources();
        if (sources != null) {
            for (Object o : sources) {
                if (o instanceof PlanarImage) {
                    PlanarImage source = (PlanarImage) o;
                    ImageOpUtil.disposePlanarImageChain(source, processed);
                }
            }
        }

        // close streams passed as operation parameters
        if (image instanceof RenderedOp) {
            RenderedOp renderedOp = (RenderedOp) image;
            ParameterBlock pb = renderedOp.getParameterBlock();
            List<Object> params = pb.getParameters();
            for (Object object : params) {
                if (object instanceof ImageInputStream) {
                    // Image input streams are tested first and closed without logging.
                    IOUtil.closeSilent((ImageInputStream) object);
                } else
                    if (object instanceof Closeable) {
                    IOUtil.closeSilent((Closeable) object);
                    if (LOG.isInfoEnabled()) {
                        LOG.info("- Close source: " + object);
                    }
                } else
                if (object instanceof File) {
                    // Files are only logged; nothing is deleted.
                    if (LOG.isInfoEnabled()) {
                        LOG.info("- Dispose source file: " + object);
                    }
                }
            }
        }
    }

}
