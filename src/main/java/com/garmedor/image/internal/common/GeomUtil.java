package com.garmedor.image.internal.common;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

public final class GeomUtil {

  /**
   * Put the rectangle in the center of the parent.
   */
  public static void center(final Rectangle rect, final Dimension parent) {
    // Clamped at 0, so a rectangle larger than the parent keeps its top-left at the origin. For
    // example, a parent width of 100 and a rect width of 40 give x = 30.
    rect.x = Math.max((parent.width - rect.width) / 2, 0);
    rect.y = Math.max((parent.height - rect.height) / 2, 0);
  }
  
  /**
   * Put the rectangle in the center of the parent.
   * 
   */
  public static void center(final Rectangle rect, final Rectangle parent) {
    rect.x = parent.x + Math.max((parent.width - rect.width) / 2, 0);
    rect.y = parent.y + Math.max((parent.height - rect.height) / 2, 0);
  }

  /**
   * Compute the scale needed to resize an image from the size of the source
   * work area to the size of the destination work area. This method
   * guarantees that the entire source work area will be contained in the
   * destination work area.
   * 
   * @param inputWidth
   *            input width
   * @param inputHeight
   *            input height
   * @param outputWidth
   *            output width
   * @param outputHeight
   *            output height
   * @return the computed scale
   */
  public static double computeScaleFit(final int inputWidth, int inputHeight,
      final int outputWidth, int outputHeight) {
    if (inputWidth <= 0 || inputHeight <= 0) {
      throw new IllegalArgumentException("Invalid input size " + inputWidth
                                         + 'x' + inputHeight);
    } else if (outputWidth <= 0 || outputHeight <= 0) {
      throw new IllegalArgumentException("Invalid output size " + outputWidth
                                         + 'x' + outputHeight);
    } else {
      // The smaller ratio wins. For example, 200x100 into 100x100 gives sx 0.5 and sy 1.0, so the
      // result is 0.5.
      final double sx = (double)outputWidth / inputWidth;
      final double sy = (double)outputHeight / inputHeight;
      return (sx < sy) ? sx : sy;
    }
  }

  public static Point findCenter(Rectangle rect) {
    // Integer division rounds the center down for odd sizes.
    return new Point(rect.x + (rect.width / 2), rect.y + (rect.height / 2));
  }

  public static final boolean isEmpty(Dimension dim) {
    // A zero or negative width or height counts as empty.
    if( (dim.width > 0) && (dim.height > 0) )
      return false;
    else
      return true;
  }

  private GeomUtil() {}
}
