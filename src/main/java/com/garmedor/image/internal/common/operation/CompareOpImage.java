package com.garmedor.image.internal.common.operation;

import com.sun.media.jai.util.ImageUtil;
import com.sun.media.jai.util.JDKWorkarounds;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

import javax.media.jai.ImageLayout;
import javax.media.jai.PlanarImage;
import javax.media.jai.PointOpImage;
import javax.media.jai.RasterAccessor;
import javax.media.jai.RasterFactory;
import javax.media.jai.RasterFormatTag;

final class CompareOpImage extends PointOpImage {
	static final class Builder {
		public CompareOpImage build() {
			return new CompareOpImage(this);
		}

		public Builder deltaKind(ImageDeltaKind kind) {
			// ALL is excluded because it would show every pixel, which makes the comparison
			// pointless. This is checked only when assertions are enabled.
			assert kind != ImageDeltaKind.ALL;
			this.kind = kind;
			return this;
		}

		public Builder drawCB(boolean drawCB) {
			this.drawCB = drawCB;
			return this;
		}

		public Builder firstSrcAncestor(boolean firstSrcAncestor) {
			this.firstSrcAncestor = firstSrcAncestor;
			return this;
		}

		public Builder layout(ImageLayout layout) {
			this.layout = layout;
			return this;
		}

		public Builder lightFactor(double lightFactor) {
			this.lightFactor = lightFactor;
			return this;
		}

		public Builder renderHints(RenderingHints renderHints) {
			this.renderHints = renderHints;
			return this;
		}

		public Builder sources(Vector<RenderedImage> vector) {
			this.vector = vector;
			return this;
		}

		public Builder threshold(int threshold) {
			this.threshold = threshold;
			return this;
		}

		private boolean drawCB;
		private boolean firstSrcAncestor;
		private ImageDeltaKind kind;
		private ImageLayout layout;
		private double lightFactor;
		private RenderingHints renderHints;
		private int threshold;
		private Vector<RenderedImage> vector;
	}

	/**
	 * Not read by any of the compare paths here.
	 */
	private static final boolean USE_ALPHA_SRC = false;

	public CompareOpImage(Builder b) {
		super(b.vector, b.layout, b.renderHints, true);

		// srcCount decides between the two-way and three-way paths. It also sizes the per-source
		// offset arrays and selects formatTags[srcCount] for the destination.
		srcCount = b.vector.size();

		drawCB = b.drawCB;
		kind = b.kind;
		lightFactor = b.lightFactor;
		threshold = b.threshold;
		firstSrcAncestor = b.firstSrcAncestor;

		// Check if the first source has alpha
		src1HasAlpha = getSourceImage(0).getColorModel().hasAlpha();

		RenderedImage source = b.vector.get(0);

		// Update imageBounds for super class
		minX = source.getMinX();
		minY = source.getMinY();
		width = source.getWidth();
		height = source.getHeight();
		tileWidth = source.getTileWidth();
		tileHeight = source.getTileHeight();

		// Get the first source
		SampleModel sm = source.getSampleModel();
		ColorModel cm = source.getColorModel();
		int srcTransferType = sm.getTransferType();

		// Checked before kind is used in any pixel decision. Without this check, a null kind would
		// fail later with a less specific switch error.
		if (kind == null) throw new NullPointerException("kind");

		// Set the band count
		if (cm instanceof IndexColorModel) {
			dstBandCount = cm.getNumComponents();
		} else {
			dstBandCount = sm.getNumBands();
		}

		// Without the checkerboard, the destination always gets an alpha band. One is added here
		// when the source has none, and the compare paths write it as 0xff for shown pixels and 0
		// for hidden ones, making hidden pixels transparent.
		if (!drawCB) {
			if (!cm.hasAlpha()) dstBandCount += 1;
		} else {
			// In checkerboard mode the destination reuses the first source's color and sample
			// model, so its band layout matches the source's.
			colorModel = cm;
			sampleModel = sm;
		}

		if (!drawCB) {
			// Check to see if a new SampleModel is needed
			if (sampleModel.getTransferType() != srcTransferType ||
					sampleModel.getNumBands() != dstBandCount) {
				// Create a new SampleModel
				sampleModel =
					RasterFactory.createComponentSampleModel(sampleModel,
							srcTransferType,
							tileWidth,
							tileHeight,
							dstBandCount);

				// Make sure the sample model is compatible with the ColorModel
				if (colorModel != null &&
						!JDKWorkarounds.areCompatibleDataModels(sampleModel,
								colorModel)) {
					colorModel =
						ImageUtil.getCompatibleColorModel(sampleModel,
								b.renderHints);
				}
			}
		}
	}

	/**
	 * Returns a gray level for a checkerboard of CHECKERED_SQUARE_SIZE squares: white (255) where
	 * the square's column and row parity match, light gray (192) otherwise. With size 10, (5,5) is
	 * white and (15,5) is gray. Integer division truncates toward zero, so the squares touching a
	 * zero coordinate on the negative side join the ones on the positive side.
	 */
	private int checkeredPixel(int x, int y) {
		if ((x / CHECKERED_SQUARE_SIZE) % 2 == (y / CHECKERED_SQUARE_SIZE) % 2) {
			return Color.WHITE.getRed();
		}
		return Color.LIGHT_GRAY.getRed();
	}

	private void compareIntersectThreeWay(
			RasterAccessor src1,
			RasterAccessor src2,
			RasterAccessor src3,
			RasterAccessor dst,
			int[] srcPixelOffset,
			int dstPixelOffset) {

		int[] srcBandOffsets;
		int[] dstBandOffsets;

		// Counter for the source bands
		int i;

		// Get the source data array
		byte[][] srcData1 = src1.getByteDataArrays();

		// Get the SampleModel band offsets
		srcBandOffsets = src1.getBandOffsets();

		// Get the destination data array
		byte[][] dstData = dst.getByteDataArrays();

		// Get the destination band offsets
		dstBandOffsets = dst.getBandOffsets();

		//
		// Perform the point operation for the pixel
		//

		DiffsThreeWay diffs = findDiffsThreeWay(src1, src2, src3, srcPixelOffset);

		// Decide whether the pixel is shown
		boolean showPix = diffs.shouldShowPixelThreeWay();

		if (showPix) {
			int shift;

			for (i = 0; i < dstBandCount; i++) {
				if (isLastBand(i)) {
					dstData[i][dstPixelOffset + dstBandOffsets[i]] = (byte) 0xff;
				} else {
					shift = 8 * (2 - i);
					int absDiff1 = (diffs.absDiff1 >> shift) & 0xff;
					int absDiff3 = (diffs.absDiff3 >> shift) & 0xff;

					// Lightens the first source by the summed differences against the other two,
					// scaled by lightFactor and then clamped. For example, 200 + (30 + 20) * 0.5 =
					// 225, while a factor of 2 gives 300, which clamps to 255.
					int val = (int) ((0xff & srcData1[i][srcPixelOffset[0] + srcBandOffsets[i]])
							+ (absDiff1 + absDiff3) * lightFactor);

					dstData[i][dstPixelOffset + dstBandOffsets[i]] =
						ImageUtil.clampByte(val);
				}
			}
		} else {
			for (i = 0; i < dstBandCount; i++) {
				dstData[i][dstPixelOffset + dstBandOffsets[i]] = 0;
			}
		}
	}

	private void compareIntersectThreeWayDrawCB(
			RasterAccessor src1,
			RasterAccessor src2,
			RasterAccessor src3,
			RasterAccessor dst,
			int[] srcPixelOffset,
			int dstPixelOffset,
			Point loc) {

		int[] srcBandOffsets;
		int[] dstBandOffsets;

		// Counter for the source bands
		int i;

		// Get the source data array
		byte[][] srcData1 = src1.getByteDataArrays();

		// Get the SampleModel band offsets
		srcBandOffsets = src1.getBandOffsets();

		// Get the destination data array
		byte[][] dstData = dst.getByteDataArrays();

		// Get the destination band offsets
		dstBandOffsets = dst.getBandOffsets();

		//
		// Perform the point operation for the pixel
		//

		DiffsThreeWay diffs = findDiffsThreeWay(src1, src2, src3, srcPixelOffset);

		// Decide whether the pixel is shown
		boolean showPix = diffs.shouldShowPixelThreeWay();

		if (showPix) {
			int shift;

			for (i = 0; i < dstBandCount; i++) {
				// Only a real source alpha band is carried through. Otherwise every band,
				// including a fourth, gets the lightened value.
				if (src1HasAlpha && isLastBand(i)) {
					dstData[i][dstPixelOffset + dstBandOffsets[i]] =
						srcData1[i][srcPixelOffset[0] + srcBandOffsets[i]];
				} else {
					shift = 8 * (2 - i);
					int absDiff1 = (diffs.absDiff1() >> shift) & 0xff;
					int absDiff3 = (diffs.absDiff3() >> shift) & 0xff;

					int val = (int) ((0xff & srcData1[i][srcPixelOffset[0] + srcBandOffsets[i]])
							+ (absDiff1 + absDiff3) * lightFactor);

					dstData[i][dstPixelOffset + dstBandOffsets[i]] =
						ImageUtil.clampByte(val);
				}
			}
		} else {
			for (i = 0; i < dstBandCount; i++) {
				// Hidden pixels stay opaque and show the checkerboard gray in every color band.
				if (src1HasAlpha && isLastBand(i)) {
					dstData[i][dstPixelOffset + dstBandOffsets[i]] = (byte) 0xff;
				} else {
					dstData[i][dstPixelOffset + dstBandOffsets[i]] =
						(byte) (checkeredPixel(loc.x, loc.y) & 0xff);
				}
			}
		}
	}

	private void compareIntersectTwoWay(
			RasterAccessor src1,
			RasterAccessor src2,
			RasterAccessor dst,
			int[] srcPixelOffset,
			int dstPixelOffset) {

		int[] srcBandOffsets;
		int[] dstBandOffsets;

		// Counter for the source bands
		int i;

		// Get the source data array
		byte[][] srcData1 = src1.getByteDataArrays();

		// Get the SampleModel band offsets
		srcBandOffsets = src1.getBandOffsets();

		// Get the destination data array
		byte[][] dstData = dst.getByteDataArrays();

		// Get the destination band offsets
		dstBandOffsets = dst.getBandOffsets();

		//
		// Perform the point operation for the pixel
		//

		DiffsTwoWay diffs = findDiffsTwoWay(src1, src2, srcPixelOffset);

		// Decide whether the pixel is shown
		boolean showPix = diffs.shouldShowPixelTwoWay();

		if (showPix) {
			for (i = 0; i < dstBandCount; i++) {
				if (isLastBand(i)) {
					dstData[i][dstPixelOffset + dstBandOffsets[i]] = (byte) 0xff;
				} else {
					// shift down to desired diff byte to compute val
					int shift = 8 * ((dstBandCount - 2) - i);
					int absDiff = (diffs.absDiff() >> shift) & 0xff;

					// The first source sample is raised by the scaled difference. 200 + 100 * 0.5
					// = 250, and with a factor of 1 it gives 300, clamped to 255.
					int val = (int) ((0xff & srcData1[i][srcPixelOffset[0] + srcBandOffsets[i]])
							+ absDiff * lightFactor);

					dstData[i][dstPixelOffset + dstBandOffsets[i]] =
						ImageUtil.clampByte(val);
				}
			}
		} else {
			for (i = 0; i < dstBandCount; i++) {
				dstData[i][dstPixelOffset + dstBandOffsets[i]] = 0;
			}
		}
	}

	private void compareIntersectTwoWayDrawCB(
			RasterAccessor src1,
			RasterAccessor src2,
			RasterAccessor dst,
			int[] srcPixelOffset,
			int dstPixelOffset,
			Point loc) {

		int[] srcBandOffsets;
		int[] dstBandOffsets;

		// Counter for the source bands
		int i;

		// Get the source data array
		byte[][] srcData1 = src1.getByteDataArrays();

		// Get the SampleModel band offsets
		srcBandOffsets = src1.getBandOffsets();

		// Get the destination data array
		byte[][] dstData = dst.getByteDataArrays();

		// Get the destination band offsets
		dstBandOffsets = dst.getBandOffsets();

		//
		// Perform the point operation for the pixel
		//

		DiffsTwoWay diffs = findDiffsTwoWay(src1, src2, srcPixelOffset);

		// Decide whether the pixel is shown
		boolean showPix = diffs.shouldShowPixelTwoWay();

		// shown pixels are lightened by their difference, hidden ones get the checkered background
		if (showPix) {
			for (i = 0; i < dstBandCount; i++) {
				if (src1HasAlpha && isLastBand(i)) {
					dstData[i][dstPixelOffset + dstBandOffsets[i]] =
						srcData1[i][srcPixelOffset[0] + srcBandOffsets[i]];
				} else {
					int shift = 8 * (2 - i);
					int absDiff = (diffs.absDiff() >> shift) & 0xff;

					int val = (int) ((0xff & srcData1[i][srcPixelOffset[0] + srcBandOffsets[i]])
							+ absDiff * lightFactor);

					dstData[i][dstPixelOffset + dstBandOffsets[i]] =
						ImageUtil.clampByte(val);
				}
			}
		} else {
			for (i = 0; i < dstBandCount; i++) {
				if (src1HasAlpha && isLastBand(i)) {
					dstData[i][dstPixelOffset + dstBandOffsets[i]] = (byte) 0xff;
				} else {
					// otherwise draw CB
					dstData[i][dstPixelOffset + dstBandOffsets[i]] =
						(byte) (checkeredPixel(loc.x, loc.y) & 0xff);
				}
			}
		}
	}

	private void compareThreeWay(
			RasterAccessor src1,
			RasterAccessor src2,
			RasterAccessor src3,
			RasterAccessor dst,
			Rectangle destBounds,
			Rectangle sharedBounds) {

		// Band counter
		int i;

		// Initialize PixelAccessors and iterators and other variables
		// related to source 1
		int lineStride1 = src1.getScanlineStride();
		int pixelStride1 = src1.getPixelStride();
		int[] bandOffsets1 = src1.getBandOffsets();
		byte[][] srcData1 = src1.getByteDataArrays();

		// Initialize PixelAccessors and iterators and other variables
		// related to source 2
		int lineStride2 = 0, pixelStride2 = 0;
		if (src2 != null) {
			lineStride2 = src2.getScanlineStride();
			pixelStride2 = src2.getPixelStride();
		}

		// Initialize PixelAccessors and iterators and other variables
		// related to source 3
		int lineStride3 = 0, pixelStride3 = 0;
		if (src3 != null) {
			lineStride3 = src3.getScanlineStride();
			pixelStride3 = src3.getPixelStride();
		}

		// Initialize PixelAccessors and iterators and other variables
		// related to destination
		int lineStrideDst = dst.getScanlineStride();
		int pixelStrideDst = dst.getPixelStride();
		int[] bandOffsetsDst = dst.getBandOffsets();
		byte[][] dstData = dst.getByteDataArrays();

		int width = destBounds.width;
		int height = destBounds.height;
		int widthShared = sharedBounds.width;
		int heightShared = sharedBounds.height;

		// Initialize scanline pointer for source accessor 1
		int lineOffset1 = 0;

		// Initialize scanline pointer for source accessor 2
		int lineOffset2 = 0;

		// Initialize scanline pointer for source accessor 3
		int lineOffset3 = 0;

		// Initialize destination pointer
		int dstLineOffset = 0;

		// Allocate source index array
		int[] s_offs = new int[srcCount]; // offsets for srcs

		for (int h = 0; h < height; h++) {

			// Initialize column pointer for source accessor 1 relative to
			// the current scanline
			s_offs[0] = lineOffset1;
			lineOffset1 += lineStride1;

			// Initialize column pointer for source accessor 2 relative to
			// the current scanline
			s_offs[1] = lineOffset2;
			lineOffset2 += lineStride2;

			// Initialize column pointer for source accessor 3 relative to
			// the current scanline
			s_offs[2] = lineOffset3;
			lineOffset3 += lineStride3;

			// Initialize destination pixel pointer
			int dstPixelOffset = dstLineOffset;
			dstLineOffset += lineStrideDst;

			for (int w = 0; w < width; w++) {

				// Offsets start at each accessor's origin. Pixels within the shared area's width
				// and height are compared, and the rest of the first source's area is filled
				// without comparison.
				if (h < heightShared && w < widthShared) {
					compareIntersectThreeWay(src1, src2, src3, dst, s_offs, dstPixelOffset);
				} else {
					// Outside the compared area, every kind except SAME shows the first source
					// unchanged, with an opaque alpha when it has none. SAME blanks it, since
					// nothing there is known to be equal.
					if (kind != ImageDeltaKind.SAME) {
						for (i = 0; i < dstBandCount; i++) {
							// The last destination band is the alpha band. If the first source has
							// none, the alpha is written as opaque.
							if (isLastBand(i)) {
								dstData[i][dstPixelOffset + bandOffsetsDst[i]] =
									src1HasAlpha ?
											srcData1[i][s_offs[0] + bandOffsets1[i]] : (byte) 0xff;
							} else {
								dstData[i][dstPixelOffset + bandOffsetsDst[i]] =
									srcData1[i][s_offs[0] + bandOffsets1[i]];
							}
						}
					} else {
						for (i = 0; i < dstBandCount; i++) {
							dstData[i][dstPixelOffset + bandOffsetsDst[i]] = 0;
						}
					}
				}

				// Increment the pixel pointers
				s_offs[0] += pixelStride1;
				s_offs[1] += pixelStride2;
				s_offs[2] += pixelStride3;
				dstPixelOffset += pixelStrideDst;
			}
		}
	}

	// function to draw with checkered background
	private void compareThreeWayDrawCB(
			RasterAccessor src1,
			RasterAccessor src2,
			RasterAccessor src3,
			RasterAccessor dst,
			Rectangle destBounds,
			Rectangle sharedBounds) {

		// Band counter
		int i;

		// Initialize PixelAccessors and iterators and other variables
		// related to source 1
		int lineStride1 = src1.getScanlineStride();
		int pixelStride1 = src1.getPixelStride();
		int[] bandOffsets1 = src1.getBandOffsets();
		byte[][] srcData1 = src1.getByteDataArrays();

		// Initialize PixelAccessors and iterators and other variables
		// related to source 2
		int lineStride2 = 0, pixelStride2 = 0;
		if (src2 != null) {
			lineStride2 = src2.getScanlineStride();
			pixelStride2 = src2.getPixelStride();
		}

		// Initialize PixelAccessors and iterators and other variables
		// related to source 3
		int lineStride3 = 0, pixelStride3 = 0;
		if (src3 != null) {
			lineStride3 = src3.getScanlineStride();
			pixelStride3 = src3.getPixelStride();
		}

		int dstX = destBounds.x; // offset x in destination
		int dstY = destBounds.y; // offset y in destination

		// Initialize PixelAccessors and iterators and other variables
		// related to destination
		int lineStrideDst = dst.getScanlineStride();
		int pixelStrideDst = dst.getPixelStride();
		int[] bandOffsetsDst = dst.getBandOffsets();
		byte[][] dstData = dst.getByteDataArrays();

		int width = destBounds.width;
		int height = destBounds.height;
		int widthShared = sharedBounds.width;
		int heightShared = sharedBounds.height;

		// Initialize scanline pointer for source accessor 1
		int lineOffset1 = 0;

		// Initialize scanline pointer for source accessor 2
		int lineOffset2 = 0;

		// Initialize scanline pointer for source accessor 3
		int lineOffset3 = 0;

		// Initialize destination pointer
		int dstLineOffset = 0;

		// Allocate source index array
		int[] s_offs = new int[srcCount]; // offsets for srcs

		for (int h = 0; h < height; h++) {
			// Initialize column pointer for source accessor 1 relative to
			// the current scanline
			s_offs[0] = lineOffset1;
			lineOffset1 += lineStride1;

			// Initialize column pointer for source accessor 2 relative to
			// the current scanline
			s_offs[1] = lineOffset2;
			lineOffset2 += lineStride2;

			// Initialize column pointer for source accessor 3 relative to
			// the current scanline
			s_offs[2] = lineOffset3;
			lineOffset3 += lineStride3;

			// Initialize destination pixel pointer
			int dstPixelOffset = dstLineOffset;
			dstLineOffset += lineStrideDst;

			for (int w = 0; w < width; w++) {
				if (h < heightShared && w < widthShared) {
					// Image coordinates, not offsets, are passed so that the checkerboard stays
					// aligned across tiles.
					compareIntersectThreeWayDrawCB(src1,
							src2,
							src3,
							dst,
							s_offs,
							dstPixelOffset,
							new Point(dstX + w, dstY + h));
				} else {
					// Checkerboard mode copies all bands straight from the first source, because
					// there the destination layout is the source's own.
					if (kind != ImageDeltaKind.SAME) {
						for (i = 0; i < dstBandCount; i++) {
							dstData[i][dstPixelOffset + bandOffsetsDst[i]] =
								srcData1[i][s_offs[0] + bandOffsets1[i]];
						}
					} else {
						for (i = 0; i < dstBandCount; i++) {
							dstData[i][dstPixelOffset + bandOffsetsDst[i]] = 0;
						}
					}
				}

				// Increment the pixel pointers
				s_offs[0] += pixelStride1;
				s_offs[1] += pixelStride2;
				s_offs[2] += pixelStride3;
				dstPixelOffset += pixelStrideDst;
			}
		}
	}

	private void compareTwoWay(
			RasterAccessor src1,
			RasterAccessor src2,
			RasterAccessor dst,
			Rectangle destBounds,
			Rectangle sharedBounds) {

		// Band counter
		int i;

		// Initialize PixelAccessors and iterators and other variables
		// related to source 1
		int lineStride1 = src1.getScanlineStride();
		int pixelStride1 = src1.getPixelStride();
		int[] bandOffsets1 = src1.getBandOffsets();
		byte[][] srcData1 = src1.getByteDataArrays();

		// Initialize PixelAccessors and iterators and other variables
		// related to source 2
		int lineStride2 = 0, pixelStride2 = 0;
		if (src2 != null) {
			lineStride2 = src2.getScanlineStride();
			pixelStride2 = src2.getPixelStride();
		}

		// Initialize PixelAccessors and iterators and other variables
		// related to destination
		int lineStrideDst = dst.getScanlineStride();
		int pixelStrideDst = dst.getPixelStride();
		int[] bandOffsetsDst = dst.getBandOffsets();
		byte[][] dstData = dst.getByteDataArrays();

		int width = destBounds.width;
		int height = destBounds.height;
		int widthShared = sharedBounds.width;
		int heightShared = sharedBounds.height;

		// Initialize scanline pointer for source accessor 1
		int lineOffset1 = 0;

		// Initialize scanline pointer for source accessor 2
		int lineOffset2 = 0;

		// Initialize destination pointer
		int dstLineOffset = 0;

		// Allocate source index array
		int[] s_offs = new int[srcCount]; // offsets for srcs

		for (int h = 0; h < height; h++) {

			// Initialize column pointer for source accessor 1 relative to
			// the current scanline
			s_offs[0] = lineOffset1;
			lineOffset1 += lineStride1;

			// Initialize column pointer for source accessor 2 relative to
			// the current scanline
			s_offs[1] = lineOffset2;
			lineOffset2 += lineStride2;

			// Initialize destination pixel pointer
			int dstPixelOffset = dstLineOffset;
			dstLineOffset += lineStrideDst;

			for (int w = 0; w < width; w++) {

				if (h < heightShared && w < widthShared) {
					compareIntersectTwoWay(src1, src2, dst, s_offs, dstPixelOffset);
				} else {
					if (kind != ImageDeltaKind.SAME) {
						for (i = 0; i < dstBandCount; i++) {
							if (isLastBand(i)) {
								dstData[i][dstPixelOffset + bandOffsetsDst[i]] =
									src1HasAlpha ?
											srcData1[i][s_offs[0] + bandOffsets1[i]] : (byte) 0xff;
							} else {
								dstData[i][dstPixelOffset + bandOffsetsDst[i]] =
									srcData1[i][s_offs[0] + bandOffsets1[i]];
							}
						}
					} else {
						for (i = 0; i < dstBandCount; i++) {
							dstData[i][dstPixelOffset + bandOffsetsDst[i]] = 0;
						}
					}
				}

				// Increment the pixel pointers
				s_offs[0] += pixelStride1;
				s_offs[1] += pixelStride2;
				dstPixelOffset += pixelStrideDst;
			}
		}
	}

	// 2Way Compare with drawing in checkered background
	private void compareTwoWayDrawCB(
			RasterAccessor src1,
			RasterAccessor src2,
			RasterAccessor dst,
			Rectangle destBounds,
			Rectangle sharedBounds) {

		// Band counter
		int i;

		// Initialize PixelAccessors and iterators and other variables
		// related to source 1

		int lineStride1 = src1.getScanlineStride();
		int pixelStride1 = src1.getPixelStride();
		int[] bandOffsets1 = src1.getBandOffsets();
		byte[][] srcData1 = src1.getByteDataArrays();

		// Initialize PixelAccessors and iterators and other variables
		// related to source 2
		int lineStride2 = 0, pixelStride2 = 0;
		if (src2 != null) {
			lineStride2 = src2.getScanlineStride();
			pixelStride2 = src2.getPixelStride();
		}

		int dstX = destBounds.x; // offset x in destination
		int dstY = destBounds.y; // offset y in destination

		// Initialize PixelAccessors and iterators and other variables
		// related to destination
		int lineStrideDst = dst.getScanlineStride();
		int pixelStrideDst = dst.getPixelStride();
		int[] bandOffsetsDst = dst.getBandOffsets();
		byte[][] dstData = dst.getByteDataArrays();

		int width = destBounds.width;
		int height = destBounds.height;
		int widthShared = sharedBounds.width;
		int heightShared = sharedBounds.height;

		// Initialize scanline pointer for source accessor 1
		int lineOffset1 = 0;

		// Initialize scanline pointer for source accessor 2
		int lineOffset2 = 0;

		// Initialize destination pointer
		int dstLineOffset = 0;

		// Allocate source index array
		int[] s_offs = new int[srcCount]; // offsets for srcs

		for (int h = 0; h < height; h++) {
			// Initialize column pointer for source accessor 1 relative to
			// the current scanline
			s_offs[0] = lineOffset1;
			lineOffset1 += lineStride1;

			// Initialize column pointer for source accessor 2 relative to
			// the current scanline
			s_offs[1] = lineOffset2;
			lineOffset2 += lineStride2;

			// Initialize destination pixel pointer
			int dstPixelOffset = dstLineOffset;
			dstLineOffset += lineStrideDst;

			for (int w = 0; w < width; w++) {
				if (h < heightShared && w < widthShared) {
					compareIntersectTwoWayDrawCB(src1,
							src2,
							dst,
							s_offs,
							dstPixelOffset,
							new Point(dstX + w, dstY + h));
				} else {
					if (kind != ImageDeltaKind.SAME) {
						for (i = 0; i < dstBandCount; i++) {
							dstData[i][dstPixelOffset + bandOffsetsDst[i]] =
								srcData1[i][s_offs[0] + bandOffsets1[i]];
						}
					} else {
						for (i = 0; i < dstBandCount; i++) {
							dstData[i][dstPixelOffset + bandOffsetsDst[i]] = 0;
						}
					}
				}

				// Increment the pixel pointers
				s_offs[0] += pixelStride1;
				s_offs[1] += pixelStride2;
				dstPixelOffset += pixelStrideDst;
			}
		}
	}

	@Override
	protected void computeRect(Raster[] sources, WritableRaster dest, Rectangle destRect) {
		// Retrieve format tags.
		RasterFormatTag[] formatTags = getFormatTags();

		// Get the source and destination bounds.
		Rectangle srcBounds1 = sources[0].getBounds();

		// Create RasterAccessors to manage the source and destination
		// pixel data.
		RasterAccessor src1 =
			new RasterAccessor(sources[0],
					srcBounds1,
					formatTags[0],
					getSourceImage(0).getColorModel());

		RasterAccessor src2 = null;
		RasterAccessor src3 = null;
		// Accessors for the other sources cover only the shared area. That area is empty when they
		// do not overlap, which leaves them null.
		if (!destRect.isEmpty()) {
			src2 = new RasterAccessor(sources[1],
					destRect,
					formatTags[1],
					getSourceImage(1).getColorModel());

			if (srcCount == 3) {
				src3 = new RasterAccessor(sources[2],
						destRect,
						formatTags[2],
						getSourceImage(2).getColorModel());
			}
		}

		RasterAccessor dst =
			new RasterAccessor(dest,
					srcBounds1,
					formatTags[srcCount],
					getColorModel());

		// This order of arguments passes the first source's bounds as the full loop area and the
		// shared area as the compared part.
		if (srcCount == 3) {
			if (drawCB) {
				compareThreeWayDrawCB(src1, src2, src3, dst, srcBounds1, destRect);
			} else {
				compareThreeWay(src1, src2, src3, dst, srcBounds1, destRect);
			}
		} else {
			if (drawCB) {
				compareTwoWayDrawCB(src1, src2, dst, srcBounds1, destRect);
			} else {
				compareTwoWay(src1, src2, dst, srcBounds1, destRect);
			}
		}
	}

	@Override
	public Raster computeTile(int tileX, int tileY) {
		// Create a new tile
		WritableRaster dest = createTile(tileX, tileY);

		// Clip output rectangle to image bounds.
		Rectangle rect = dest.getBounds();
		Rectangle destRect = rect.intersection(getBounds());

		// Get the image sources.
		PlanarImage im1 = getSourceImage(0);
		PlanarImage im2 = getSourceImage(1);
		Rectangle im2Bounds = im2.getBounds();

		PlanarImage im3 = null;
		Rectangle im3Bounds = new Rectangle(0, 0, 0, 0);

		if (srcCount == 3) {
			im3 = getSourceImage(2);
			im3Bounds = im3.getBounds();
		}

		Raster[] sourceRasters = new Raster[srcCount];

		// Area shared by the sources; stays empty if they don't overlap
		Rectangle shared = new Rectangle(0, 0, 0, 0);

		// Always get first src
		sourceRasters[0] = im1.getData(destRect);

		// Two-way compare only clips against the second source
		if (srcCount == 2) {
			if (destRect.intersects(im2Bounds)) {
				shared = destRect.intersection(im2Bounds);
				sourceRasters[1] = im2.getData(shared);
			}
		} else {
			// In three-way mode all three pairs have to overlap. The compared area is the common
			// intersection of the tile and both other sources.
			if (destRect.intersects(im2Bounds) &&
					destRect.intersects(im3Bounds) &&
					im2Bounds.intersects(im3Bounds)) {
				shared =
					destRect.intersection(im2Bounds).intersection(im3Bounds);
				sourceRasters[1] = im2.getData(shared);
				sourceRasters[2] = im3.getData(shared);
			}
		}

		// Perform the tile computation.
		computeRect(sourceRasters, dest, shared);

		// getData copies when the area spans several tiles. Only those copies are handed back for
		// reuse.
		if (im1.overlapsMultipleTiles(shared)) {
			recycleTile(sourceRasters[0]);
		}
		if (im2.overlapsMultipleTiles(shared)) {
			recycleTile(sourceRasters[1]);
		}
		if (this.srcCount == 3 && im3.overlapsMultipleTiles(shared)) {
			recycleTile(sourceRasters[2]);
		}

		return dest;
	}

	// returns the packed band differences and whether the pixel is shown
	private DiffsThreeWay findDiffsThreeWay(
			RasterAccessor src1,
			RasterAccessor src2,
			RasterAccessor src3,
			int[] srcPixelOffset) {

		int[] srcBandOffsets1, srcBandOffsets2, srcBandOffsets3;
		byte data1, data2, data3;

		// set when any band of src1 and src2 differs by more than the threshold
		boolean show12 = false;

		// set when any band of src2 and src3 differs by more than the threshold
		boolean show23 = false;

		// set when any band of src1 and src3 differs by more than the threshold
		boolean show13 = false;

		int absDiff1 = 0;
		int absDiff3 = 0;

		// Get the SampleModel band offsets

		srcBandOffsets1 = src1.getBandOffsets();
		srcBandOffsets2 = src2.getBandOffsets();
		srcBandOffsets3 = src3.getBandOffsets();

		// Differing band counts are only accepted when they add up to 10 or 11
		if ((srcBandOffsets1.length != srcBandOffsets2.length) ||
				(srcBandOffsets1.length != srcBandOffsets3.length)) {
			boolean useImage1Bands =
				srcBandOffsets1.length + srcBandOffsets2.length +
				srcBandOffsets3.length == 10;
			boolean useImage2Bands =
				srcBandOffsets1.length + srcBandOffsets2.length +
				srcBandOffsets3.length == 11;

			if (!(useImage1Bands || useImage2Bands)) {
				throw new IllegalArgumentException(
						"Images with different bands: " +
								srcBandOffsets1.length +
								", " +
								srcBandOffsets2.length +
								", " +
								srcBandOffsets3.length);
			}
		}

		// The first two images must match in band count, or add up to 7
		if ((srcBandOffsets1.length != srcBandOffsets2.length) &&
				(srcBandOffsets1.length + srcBandOffsets2.length != 7)) {
			throw new IllegalArgumentException(
					"Images with different bands: " +
							srcBandOffsets1.length +
							", " +
							srcBandOffsets2.length);
		}

		// initially only check min number of bands
		int checkBands = Math.min(srcBandOffsets1.length,
				srcBandOffsets2.length);
		checkBands = Math.min(checkBands, srcBandOffsets3.length);

		// Get the source data arrays
		byte[][] srcData1 = src1.getByteDataArrays();
		byte[][] srcData2 = src2.getByteDataArrays();
		byte[][] srcData3 = src3.getByteDataArrays();

		// simple parsing based on 3 8bit images in packed form
		// assumes images have 3 bands only
		for (int i = 0; i < checkBands; i++) {
			// Packs band i into byte (2 - i) of the result, so band 0 lands in bits 16-23 and band
			// 2 in bits 0-7. Differences of 10, 20 and 30 pack to 0x0A141E. Each difference is at
			// most 255, so bytes never carry into each other. A fourth band would get a negative
			// shift.
			int shift = 8 * (2 - i);
			data1 = srcData1[i][srcPixelOffset[0] + srcBandOffsets1[i]];
			data2 = srcData2[i][srcPixelOffset[1] + srcBandOffsets2[i]];
			data3 = srcData3[i][srcPixelOffset[2] + srcBandOffsets3[i]];

			int absDiff12 = Math.abs((0xFF & data1) - (0xFF & data2));
			int absDiff23 = Math.abs((0xFF & data2) - (0xFF & data3));
			int absDiff13 = Math.abs((0xFF & data1) - (0xFF & data3));

			absDiff1 += (absDiff12 << shift);
			absDiff3 += (absDiff13 << shift);

			// for thresholding between 2 images
			if (absDiff12 > threshold || show12) {
				show12 = true;
			}

			// for thresholding between 2 images
			if (absDiff23 > threshold || show23) {
				show23 = true;
			}

			if (absDiff13 > threshold || show13) {
				show13 = true;
			}
		}

		return new DiffsThreeWay(shouldShowPixelThreeWay(show12, show23, show13),
				absDiff1,
				absDiff3);
	}

	private DiffsTwoWay findDiffsTwoWay(
			RasterAccessor src1,
			RasterAccessor src2,
			int[] srcPixelOffset) {

		int[] srcBandOffsets1, srcBandOffsets2;
		byte data1, data2;

		// set when any band of src1 and src2 differs by more than the threshold
		boolean show = false;

		int absDiff = 0;

		// Get the SampleModel band offsets
		srcBandOffsets1 = src1.getBandOffsets();
		srcBandOffsets2 = src2.getBandOffsets();

		// A total of 7 means one image has 3 bands and the other 4. The extra band is then
		// ignored, because only the smaller count is compared below.
		boolean useImage1Bands =
			srcBandOffsets1.length + srcBandOffsets2.length == 7;

		// Differing band counts are only accepted when they add up to 7
		if ((srcBandOffsets1.length != srcBandOffsets2.length) &&
				!useImage1Bands) {
			throw new IllegalArgumentException(
					"Images with different bands: " +
							srcBandOffsets1.length +
							", " +
							srcBandOffsets2.length);
		}

		// initially only check min number of bands
		int checkBands = Math.min(srcBandOffsets1.length,
				srcBandOffsets2.length);

		// Get the source data arrays
		byte[][] srcData1 = src1.getByteDataArrays();
		byte[][] srcData2 = src2.getByteDataArrays();

		// simple parsing based on 3 8bit images in packed form
		// assumes images have 3 bands only
		for (int i = 0; i < checkBands; i++) {
			// Same packing as the three-way case: band 0 goes in the high byte. Differences of 10,
			// 20 and 30 give 0x0A141E.
			int shift = 8 * (2 - i);
			data1 = srcData1[i][srcPixelOffset[0] + srcBandOffsets1[i]];
			data2 = srcData2[i][srcPixelOffset[1] + srcBandOffsets2[i]];

			// Get differences between pixels
			int absDiff12 = Math.abs((0xFF & data1) - (0xFF & data2));

			absDiff += (absDiff12 << shift);

			// for thresholding between 2 images
			if (absDiff12 > threshold || show) {
				show = true;
			}
		}

		return new DiffsTwoWay(shouldShowPixelTwoWay(show), absDiff);
	}

	/**
	 * The last destination band is treated as alpha wherever the destination was given one.
	 */
	private boolean isLastBand(int bandNum) {
		if (bandNum == dstBandCount - 1) {
			return true;
		}
		return false;
	}

	private boolean shouldShowPixelThreeWay(
			boolean show12,
			boolean show23,
			boolean show13) {

		// CHANGED with firstSrcAncestor shows pixels where exactly one of the first or third
		// source differs from the first, or where 2 and 3 match but 1 and 3 differ. Without
		// firstSrcAncestor, the first source has to differ from the second while matching the
		// third or matching the second's counterpart pair.
		switch (kind) {
			case CHANGED:
				if (firstSrcAncestor) {
					if ((!show12 && show13) || show12 && !show13
							|| (!show23 && show13)) {
						return true;
					}
				} else {
					if ((show12 && !show23) || (show12 && !show13)) {
						return true;
					}
				}
				return false;
			// A conflict needs all three pairs to differ beyond the threshold.
			case CONFLICT:
				if (show12 && show23 && show13) return true;
				return false;
			// With firstSrcAncestor, a pixel counts as the same if either other source left it
			// unchanged. Otherwise only the first and second sources are compared.
			case SAME:
				if (firstSrcAncestor) {
					if (!show12 || !show13) return true;
				} else {
					if (!show12) return true;
				}
				return false;
			// ALL and any unlisted kind show every pixel. The Builder asserts that ALL is never
			// set.
			case ALL:
			default:
				return true;
		}
	}

	private boolean shouldShowPixelTwoWay(boolean show) {
		switch (kind) {
			// For two sources, CHANGED and CONFLICT both reduce to "the two images differ".
			case CHANGED:
				// Not same
				if (show) return true;
				return false;
			case CONFLICT:
				if (show) return true;
				return false;
			// SAME is the inverse: a pixel is shown only when no band exceeds the threshold.
			case SAME:
				// Not same
				if (show) return false;
				return true;
			case ALL:
			default:
				return true;
		}
	}

	/**
	 * Side length of each checkerboard square, in pixels.
	 */
	private static int CHECKERED_SQUARE_SIZE = 10;
	private boolean drawCB;
	private boolean firstSrcAncestor;

	private final ImageDeltaKind kind;
	private double lightFactor;
	private int threshold;

	private int srcCount;
	private int dstBandCount; // bands count

	private boolean src1HasAlpha;

	private final class DiffsThreeWay {
		public DiffsThreeWay(boolean showPix3Way, int absDiff1, int absDiff3) {
			super();
			this.showPix3Way = showPix3Way;
			this.absDiff1 = absDiff1;
			this.absDiff3 = absDiff3;
		}

		public int absDiff1() {
			return absDiff1;
		}

		public int absDiff3() {
			return absDiff3;
		}

		public boolean shouldShowPixelThreeWay() {
			return showPix3Way;
		}

		private int absDiff1;
		private int absDiff3;

		private boolean showPix3Way;
	}

	private final class DiffsTwoWay {
		public DiffsTwoWay(boolean showPix2Way, int absDiff) {
			super();
			this.showPix2Way = showPix2Way;
			this.absDiff = absDiff;
		}

		public int absDiff() {
			return absDiff;
		}

		public boolean shouldShowPixelTwoWay() {
			return showPix2Way;
		}

		private int absDiff;
		private boolean showPix2Way;
	}
}
