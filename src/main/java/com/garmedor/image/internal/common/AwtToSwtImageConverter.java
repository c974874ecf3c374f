/*
 * Turns AWT and JAI image data into SWT ImageData. A PlanarImage tile or a BufferedImage is
 * reduced to a Raster and a ColorModel. rasterToImageData then tries, in order, a gray shortcut, a
 * direct copy for 8-bit sRGB component rasters with 3 or 4 bands, and a palette build for sRGB
 * indexed models. Anything else is color-converted into an RGB byte image whose band order follows
 * the platform switch chosen once in the static block. getDataBytes supplies the raw bytes on
 * every path except the gray one, and ColorConvertOp instances are cached in a static map keyed by
 * source and destination color space.
 */
package com.garmedor.image.internal.common;

import com.deltopia.util.logging.ToString;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.media.jai.PlanarImage;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.awt.image.ByteInterleavedRaster;
import sun.awt.image.BytePackedRaster;

public class AwtToSwtImageConverter {
  static private final Logger LOG = LoggerFactory.getLogger(AwtToSwtImageConverter.class.getName());
  
  /**
   * Band offset orders that convertRGBComponent4Bytes accepts: with ABGR the R band sits at byte 3
   * and alpha at byte 0, so memory reads A, B, G, R; with RGBA it reads R, G, B, A.
   */
  static private final int[] ABGR = {3, 2, 1, 0};
  static private final int[] RGBA = {0, 1, 2, 3};
  
  /**
   * Mutable single-value box that lets computeValuesFromAwtImage hand several results back to its
   * caller; set returns the value it replaces.
   */
  interface IValueHolder<T> {
    T get();
    T set(T value);
  }
  /**
   * Raw, untyped holder, so callers cast what get returns, for example the Integer scanline pad
   * and transparent pixel.
   */
  static class ObjectValueHolder implements IValueHolder {
    public ObjectValueHolder(Object obj) { this.obj = obj; }
    private Object obj;
    @Override
    public Object get() {
      return obj;
    }
    @Override
    public Object set(Object obj) {
      Object tmp = this.obj;
      this.obj = obj;
      return tmp;
    }
  }
  
  
  /**
   * Windows layout puts R at byte 2 and B at byte 0 of each pixel, and the palette masks match it,
   * with red in the low mask 0xFF.
   */
  static class OS_Windows implements OS_Switch {
    @Override
    public PaletteData createRgbPaletteData( ) {
      return new PaletteData(0xFF,0xFF00,0xFF0000);
    }
    @Override
    public void initializeRgbBandOffsets(int[] bandOffsets) {
      for( int i=0; i<3; ++i ) {
        bandOffsets[i] = 2-i;
      }
    }
  }
  /**
   * Other platforms put R, G, B at bytes 0, 1, 2, with red in the high mask 0xFF0000.
   */
  static class OS_Other implements OS_Switch {
    @Override
    public PaletteData createRgbPaletteData( ) {
      return new PaletteData(0xFF0000,0xFF00,0xFF);
    }
    @Override
    public void initializeRgbBandOffsets(int[] bandOffsets) {
      for( int i=0; i<3; ++i ) {
        bandOffsets[i] = i;
      }
    }
  }
  /**
   * Keeps the palette masks and the band offsets of createSwtCompatibleAwtImage in step; only the
   * first three offsets are written, and the caller sets the alpha offset itself.
   */
  interface OS_Switch {
    PaletteData createRgbPaletteData( );
    void initializeRgbBandOffsets(int[] bandOffsets);
  }
  static private OS_Switch osSwitch;
  static {
    // Chosen once at class load from the os.name property; any name containing Windows selects
    // OS_Windows.
    final String osName = System.getProperty("os.name");
    if( osName.contains("Windows") ) {
      osSwitch = new OS_Windows();
    } else {
      osSwitch = new OS_Other();
    }
  }

  /**
   * tileX and tileY are tile indices, not pixel coordinates.
   */
  public static ImageData bufferedToImageData(BufferedImage bufferedImage, int tileX, int tileY)
  {
    return planarToImageData(PlanarImage.wrapRenderedImage(bufferedImage), tileX, tileY);
  }

  /**
   * Accepts only byte data, an sRGB color space and an IndexColorModel; every other case throws
   * IllegalStateException, which rasterToImageData catches to switch to its conversion path.
   */
  protected static void computeValuesFromAwtImage(final SampleModel sampleModel,
                                                  final ColorModel colorModel,
                                                  final int bitPixel,
                                                  IValueHolder paletteHolder,
                                                  IValueHolder scanlinePadHolder,
                                                  IValueHolder transparentPixelHolder)
  {
    final int dataType = sampleModel.getDataType();
    if( dataType != DataBuffer.TYPE_BYTE ) {
      throw new IllegalStateException();
    }
    final ColorSpace colorSpace = colorModel.getColorSpace();
    if( colorSpace.isCS_sRGB() == false ) {
      throw new IllegalStateException(new ToString().append("Unsupported color space", colorSpace).toString());
    }
    if( colorModel instanceof IndexColorModel ) {
      computeValuesPaletteIndexed((IndexColorModel)colorModel, bitPixel, paletteHolder, scanlinePadHolder, transparentPixelHolder);
    } else {
      throw new IllegalStateException();
    }
  }
  
  /**
   * Builds an indirect palette of exactly 2^bitPixel entries and fills the slots beyond the color
   * map with black; for example, bitPixel 4 with a 10-entry map gives 16 entries, the last 6
   * black. A pad of 1 means rows are read unpadded, and the model's transparent pixel index is
   * passed on unchanged.
   */
  protected static void computeValuesPaletteIndexed(final IndexColorModel colorModel,
                                                    final int bitPixel,
                                                    IValueHolder paletteHolder,
                                                    IValueHolder scanlinePadHolder,
                                                    IValueHolder transparentPixelHolder)
  {
    int numColors = colorModel.getMapSize();
    int[] rgbs = new int[numColors];
    colorModel.getRGBs(rgbs);
    RGB[] arrColors = new RGB[ (int) Math.pow(2, bitPixel) ];
    for( int i=0; i<rgbs.length; ++i ) {
      // 0xAARRGGBB
      arrColors[i] = new RGB((rgbs[i] >> 16) & 0xFF,
                             (rgbs[i] >> 8) & 0xFF,
                              rgbs[i] & 0xFF);
    }
    for( int i=rgbs.length; i<arrColors.length; ++i ) {
      arrColors[i] = new RGB(0,0,0);
    }
    paletteHolder.set(new PaletteData(arrColors));
    scanlinePadHolder.set(1);
    transparentPixelHolder.set(colorModel.getTransparentPixel());
  }

  /**
   * Reuses one ColorConvertOp per source and destination color space pair from convertOps,
   * creating the inner map and the op on first use; the op is built without rendering hints, and
   * filter writes into dst.
   */
  protected static void convert(BufferedImage src, BufferedImage dst) {
    final ColorSpace srcCS = src.getColorModel().getColorSpace();
    final ColorSpace dstCS = dst.getColorModel().getColorSpace();
    Map<ColorSpace, ColorConvertOp> map = convertOps.get(srcCS);
    ColorConvertOp conv;
    if( map == null ) {
      map = new HashMap<ColorSpace, ColorConvertOp>();
      convertOps.put(srcCS, map);
      conv = null;
    } else {
      conv = map.get(dstCS);
    }
    if( conv == null ) {
      conv = new ColorConvertOp(null);
      map.put(dstCS, conv);
    }
    conv.filter(src, dst);
  }

  /**
   * Each band's mask is 0xFF0000 shifted right by 8 per byte of offset, so offset 0 gives 0xFF0000
   * and offset 2 gives 0xFF. A pad of 3 adds no row padding because a 24-bit row is width*3 bytes,
   * already a multiple of 3: width 5 gives 15 bytes.
   */
  private static final ImageData convertRGBComponent3Bytes(Raster raster, int[] bandOffsets)
  {
    assert bandOffsets.length == 3;
    final PaletteData paletteData = new PaletteData(0xFF0000 >> (bandOffsets[0] << 3), 0xFF0000 >> (bandOffsets[1] << 3), 0xFF0000 >> (bandOffsets[2] << 3));
    final byte[] bytes = getDataBytes(raster);
    return new ImageData(raster.getWidth(), raster.getHeight(), 24, paletteData, 3, bytes);
  }
  
  /**
   * Returns null for any four-band order other than RGBA or ABGR, so the caller falls through to
   * its general path. Otherwise each 4-byte pixel is split into 3 color bytes and 1 alpha byte:
   * RGBA bytes 10,20,30,255 give data 10,20,30 and alpha 255, while ABGR bytes 255,30,20,10 give
   * data 30,20,10 in B, G, R order, with red masked at 0xFF.
   */
  private static final ImageData convertRGBComponent4Bytes(Raster raster, int[] bandOffsets)
  {
    assert bandOffsets.length == 4;
    final boolean isRGBA;
    if( Arrays.equals(bandOffsets, RGBA) ) {
      isRGBA = true;
    } else if( Arrays.equals(bandOffsets, ABGR) ) {
      isRGBA = false;
    } else {
      return null;
    }
    final byte[] bytes = getDataBytes(raster);
    final int numBytes = bytes.length;
    final byte[] alphaBytes = new byte[numBytes/4];
    final byte[] dataBytes = new byte[3*alphaBytes.length];
    
    PaletteData paletteData;
    int t = 0;
    int a = 0;
    if( isRGBA ) {
      for( int i=0; i<numBytes; ) {
        dataBytes[t++] = bytes[i++];      // R
        dataBytes[t++] = bytes[i++];      // G
        dataBytes[t++] = bytes[i++];      // B
        alphaBytes[a++] = bytes[i++];     // A
      }
      paletteData = new PaletteData(0xFF0000, 0xFF00, 0xFF);
    } else {
      for( int i=0; i<numBytes; ) {
        alphaBytes[a++] = bytes[i++];     // A
        dataBytes[t++] = bytes[i++];      // B
        dataBytes[t++] = bytes[i++];      // G
        dataBytes[t++] = bytes[i++];      // R
      }
      paletteData = new PaletteData(0xFF, 0xFF00, 0xFF0000);
    }
    ImageData imgData = new ImageData(raster.getWidth(), raster.getHeight(), 24, paletteData, 3, dataBytes);
    imgData.alphaData = alphaBytes;
    return imgData;
  }
  
  /**
   * Builds a packed byte image with scanline stride width*numBands and no row padding. Its RGB
   * offsets come from osSwitch, and its alpha, when present, sits at byte 3; a transparent 10x4
   * image has 4 bands and 160 bytes. rasterToImageData depends on this layout when it splits RGBA
   * data.
   */
  protected static BufferedImage createSwtCompatibleAwtImage(int width, int height, boolean transparent) {
    ComponentColorModel ccm;
    if( transparent ) {
      ccm = AwtImageTools.getRgbTransparentColorModel();
    } else {
      ccm = AwtImageTools.getRgbColorModel();
    }
    final int numBands = ccm.getNumComponents();
    int[] bandOffsets = new int[numBands];
    osSwitch.initializeRgbBandOffsets(bandOffsets);
    if( bandOffsets.length > 3 ) {
      bandOffsets[3] = 3;
    }
    final PixelInterleavedSampleModel csm = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, numBands, width*numBands, bandOffsets);
    final DataBufferByte dbb = new DataBufferByte(width*height*numBands);
    final SwtCompatibleRaster raster = new SwtCompatibleRaster(csm, dbb, new Point(0,0));
    return new BufferedImage(ccm, raster, false, null);
  }
  

  /**
   * Returns the live cache map itself.
   */
  protected static Map<ColorSpace, Map<ColorSpace, ColorConvertOp>> getConvertOps() {
    return convertOps;
  }

  /**
   * Shared component color models with 8-bit samples, each created the first time its getter is
   * called.
   */
  static class AwtImageTools {
    private static ComponentColorModel ccmGray;
    private static ComponentColorModel ccmGrayAlpha;
    /**
     * These public fields stay null until the matching getter first runs.
     */
    public static ComponentColorModel ccmRgb;
    public static ComponentColorModel ccmRgbAlpha;
    
    /**
     * This method returns a Gray ColorModel that is useful for creating
     * BufferedImages. This ColorModel is opaque and the data values represent
     * intensity, where 0 is black in the display color space.
     *
     * @return a ColorModel for creating BufferedImages
     */
    public static ComponentColorModel getGrayColorModel() {
      if (ccmGray == null) {
        ccmGray = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false,
                                          Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
      }
      return ccmGray;
    }

    /**
     * This method returns a Gray ColorModel that supports transparency and is
     * useful for creating BufferedImages. The data values represent opacity
     * and luminance, where 0 is transparent / black in the display color space.
     *
     * @return a ColorModel for creating BufferedImages supporting transparency
     */
    public static ComponentColorModel getGrayTransparentColorModel() {
      if (ccmGrayAlpha == null) {
        ccmGrayAlpha = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false,
                                               Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
      }
      return ccmGrayAlpha;
    }

    /**
     * This method returns an RGB ColorModel that is useful for creating
     * BufferedImages. This ColorModel is opaque.
     *
     * @return an opaque RGB ColorModel for creating BufferedImages
     */
    public static ComponentColorModel getRgbColorModel() {
      if (ccmRgb == null) {
        ccmRgb = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
                                         Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
      }
      return ccmRgb;
    }

    /**
     * This method returns an RGB ColorModel that supports transparency and is
     * useful for creating BufferedImages.
     *
     * @return an RGB ColorModel for creating BufferedImages supporting
     * transparency
     */
    public static ComponentColorModel getRgbTransparentColorModel() {

      if (ccmRgbAlpha == null) {
        ccmRgbAlpha = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), true, false,
                                              Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
      }
      return ccmRgbAlpha;
    }
  }

  private static final boolean isByteComponentColorModel(ColorModel cm) {
    if( cm instanceof ComponentColorModel && ImageUtil.is8BitsColorModel(cm) ) {
      return true;
    } else {
      return false;
    }
  }
  
  private static final boolean isByteComponentSampleModel(SampleModel sampleModel) {
    if( sampleModel.getDataType() != DataBuffer.TYPE_BYTE ) {
      return false;
    }
    if( sampleModel instanceof ComponentSampleModel == false ) {
      return false;
    }
    return true;
  }

  /**
   * The tile keeps its own min X and Y, which can be non-zero, and the later steps offset by them.
   */
  public static ImageData planarToImageData(PlanarImage planarImage, int tileX, int tileY)
  {
    final Raster raster = planarImage.getTile(tileX, tileY);
    final ColorModel colorModel = planarImage.getColorModel();
    return rasterToImageData(raster, colorModel);
  }

  public static ImageData rasterToImageData(Raster raster, ColorModel colorModel)
  {
    int bitPixel = colorModel.getPixelSize();
    if( (colorModel instanceof ComponentColorModel) && (colorModel.getNumComponents() == 1) ) {
      // shortcut for single-component (gray) images
      PaletteData palette = new PaletteData(0xFF, 0xFF00, 0xFF0000);
      int[] pixel = new int[1];
      // A 16-bit gray sample is scaled to 8 bits by dividing by 256, so 51400 becomes 200; any
      // other depth uses the sample unchanged. Samples are read relative to the raster's min
      // corner, and each gray value goes to all three channels of a new 24-bit direct image.
      if( colorModel.getPixelSize() == 16 ) {
        ImageData imageData = new ImageData(raster.getWidth(), raster.getHeight(), 24, palette);
        for( int y = 0; y < imageData.height; y++ ) {
          for( int x = 0; x < imageData.width; x++ ) {
            raster.getPixel(raster.getMinX() + x, raster.getMinY() + y, pixel);
            imageData.setPixel(x, y, palette.getPixel(new RGB(pixel[0] / 256, pixel[0] / 256, pixel[0] / 256)));
          }
        }
        return imageData;
      } else { // other gray depths
        ImageData imageData = new ImageData(raster.getWidth(), raster.getHeight(), 24, palette);
        for( int y = 0; y < imageData.height; y++ ) {
          for( int x = 0; x < imageData.width; x++ ) {
            raster.getPixel(raster.getMinX() + x, raster.getMinY() + y, pixel);
            imageData.setPixel(x, y, palette.getPixel(new RGB(pixel[0], pixel[0], pixel[0])));
          }
        }
        return imageData;
      }
    }
    final SampleModel sampleModel = raster.getSampleModel();
    // Fast path only for sRGB 8-bit component color models over byte component sample models; a
    // null result from either helper, or a band count other than 3 or 4, continues below.
    if( colorModel.getColorSpace().isCS_sRGB() && isByteComponentColorModel(colorModel) && isByteComponentSampleModel(sampleModel) ) {
      ImageData imgData = null;
      final int[] bandOffsets = ((ComponentSampleModel) raster.getSampleModel()).getBandOffsets();
      if( bandOffsets.length == 4 ) {
        // RGBA or ABGR
        imgData = convertRGBComponent4Bytes(raster, bandOffsets);
      } else if( bandOffsets.length == 3 ) {
        // RGB
        imgData = convertRGBComponent3Bytes(raster, bandOffsets);
      }
      if( imgData != null ) {
        return imgData;
      }
    }

    // for translucent images keep only the bits of the color components; an index is not split
    // into components
    if( colorModel.getTransparency() == Transparency.TRANSLUCENT && !(colorModel instanceof IndexColorModel) ) {
      // For example, 32 bits over 4 components with 3 color components gives 8*3 = 24.
      bitPixel = (bitPixel/colorModel.getNumComponents()) * colorModel.getNumColorComponents();
    }
    
    // Defaults kept when computeValuesFromAwtImage sets nothing: no palette, pad 0, and -1 for no
    // transparent pixel.
    IValueHolder paletteHolder = new ObjectValueHolder(null);
    IValueHolder scanlinePadHolder = new ObjectValueHolder(0);
    IValueHolder transparentPixelHolder = new ObjectValueHolder(-1);
    
    try {
      computeValuesFromAwtImage(sampleModel, colorModel, bitPixel, paletteHolder, scanlinePadHolder, transparentPixelHolder);
    } catch( IllegalStateException ise ) {
      // convert to known colormodel type
      if( LOG.isInfoEnabled() ) {
        LOG.warn("computeValuesFromAwtImage failed", ise);
      }
      final WritableRaster tmpRaster = colorModel.createCompatibleWritableRaster(raster.getWidth(), raster.getHeight());
      // The new raster starts at 0,0, so the negated min coordinates move the tile's pixels there.
      tmpRaster.setRect(-raster.getMinX(), -raster.getMinY(), raster);
      final BufferedImage src = new BufferedImage(colorModel, tmpRaster, colorModel.isAlphaPremultiplied(), null);
      // The destination has alpha only when the source model has alpha, the same test the RGBA
      // split below uses.
      final BufferedImage dst = createSwtCompatibleAwtImage(raster.getWidth(), raster.getHeight(), colorModel.hasAlpha());
      // convert
      convert(src, dst);
      // After conversion the data is 24-bit. The palette comes from osSwitch and so matches the
      // band offsets used by createSwtCompatibleAwtImage. transparentPixel keeps its -1 default on
      // this path.
      bitPixel = 24;
      // SWT image data info
      paletteHolder.set( osSwitch.createRgbPaletteData() );
      scanlinePadHolder.set(3);
      // From here on the converted destination raster supplies the bytes.
      raster = dst.getRaster();
    }
    
    final byte[] bytes0 = getDataBytes(raster);
    byte[] dataBytes, alphaBytes;
    PaletteData paletteData = (PaletteData) paletteHolder.get();
    // Only the conversion path yields a direct palette, because the indexed path always builds a
    // color table. The split therefore runs on the 4-band layout from createSwtCompatibleAwtImage,
    // with alpha at byte 3; 10x4 pixels give 160 bytes, 120 of color and 40 of alpha.
    if( paletteData.isDirect && colorModel.hasAlpha() ) {
      // Convert RGBA to RGB+'alpha'
      alphaBytes = new byte[bytes0.length/4];
      dataBytes = new byte[(bytes0.length/4)*3];
      for( int i=0; i<alphaBytes.length; ++i ) {
        dataBytes[i*3] = bytes0[i*4];
        dataBytes[i*3+1] = bytes0[i*4+1];
        dataBytes[i*3+2] = bytes0[i*4+2];
        alphaBytes[i] = bytes0[i*4+3];
      }
    } else {
      dataBytes = bytes0;
      alphaBytes = null;
    }
    
    int pad = (Integer) scanlinePadHolder.get();
    final ImageData imageData = new ImageData(raster.getWidth(), raster.getHeight(), bitPixel, paletteData, pad, dataBytes);
    // Unboxes the holder's Integer; on the conversion path it is still -1.
    imageData.transparentPixel = (Integer) transparentPixelHolder.get();
    if( alphaBytes != null ) {
      imageData.alphaData = alphaBytes;
    }
    return imageData;
  }
  
  /**
   * Known raster classes hand out their byte storage directly. An interleaved raster that shares
   * a larger storage (a sub-raster, an offset or row padding) is first copied to a packed one.
   * Any other raster is read through getDataElements, which builds a new array on every call.
   */
  private static final byte[] getDataBytes(final Raster raster) {
    assert raster.getSampleModel().getDataType() == DataBuffer.TYPE_BYTE;
    final byte[] bytes;
    if( raster instanceof SwtCompatibleRaster ) {
      bytes = ((SwtCompatibleRaster)raster).getDataStorage();
    } else if( raster instanceof ByteInterleavedRaster ) {
      final ByteInterleavedRaster bir = (ByteInterleavedRaster)raster;
      // Storage is used directly only when rows are packed and the array holds exactly this
      // raster. For width 10, pixel stride 3 and height 4, that needs a scanline stride of 30 and
      // 120 bytes.
      if( bir.getScanlineStride() == bir.getPixelStride() * bir.getWidth()
          && bir.getDataStorage().length == bir.getScanlineStride() * bir.getHeight() ) {
        bytes = bir.getDataStorage();
      } else {
        // A fresh compatible raster starts at 0,0, so setRect with the negated min coordinates
        // lands the pixels there in packed form.
        final WritableRaster packed = raster.createCompatibleWritableRaster();
        packed.setRect(-raster.getMinX(), -raster.getMinY(), raster);
        bytes = ((ByteInterleavedRaster)packed).getDataStorage();
      }
    } else if( raster instanceof BytePackedRaster ) {
      bytes = ((BytePackedRaster)raster).getDataStorage();
    } else {
      if( LOG.isInfoEnabled() ) {
        LOG.warn(new StringBuilder("Ineffective data get ").append(raster).toString());
      }
      // The byte[] cast relies on the byte data type asserted above.
      bytes = (byte[]) raster.getDataElements(raster.getMinX(), raster.getMinY(), raster.getWidth(), raster.getHeight(), null);
    }
    return bytes;
  }


  
  /**
   * Maps source color space to destination color space to op; convert fills it, and the static
   * block below creates it at class load.
   */
  private static Map<ColorSpace, Map<ColorSpace, ColorConvertOp>> convertOps;
  
  static {
    convertOps = new HashMap<ColorSpace, Map<ColorSpace, ColorConvertOp>>();
  }
}
