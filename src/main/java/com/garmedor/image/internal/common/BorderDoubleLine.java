/*
 * Draws a two-line border, either plain or etched with rounded corners, in an outer and an inner
 * color, and reserves two pixels plus an optional gap on each side. Colors passed in may be owned
 * and disposed by the border, while system colors taken from a Device never are.
 */
package com.garmedor.image.internal.common;

import com.deltopia.util.Const;

import java.awt.Insets;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Control;

public class BorderDoubleLine extends Border {
  
  public static final int STYLE_ETCHED = 0x01;
  
  /**
   * Negative gap sides are clamped to 0, and a null gap means no gap. Colors are disposed by
   * dispose() only when disposable is true.
   */
  public BorderDoubleLine(Color colorOut, Color colorIn, boolean disposable, Insets gap, int style)
      throws NullPointerException
  {
    if( colorOut == null ) {
      throw new NullPointerException("colorOut");
    }
    if( colorIn == null ) {
      throw new NullPointerException("colorIn");
    }
    
    this.colorIn = colorIn;
    this.colorOut = colorOut;
    this.disposable = disposable;
    this.style = style;
    if( gap != null ) {
      this.gapInsets = new Insets((gap.top > 0 ? gap.top : 0),
                                  (gap.left > 0 ? gap.left : 0),
                                  (gap.bottom > 0 ? gap.bottom : 0),
                                  (gap.right > 0 ? gap.right : 0));
    } else {
      this.gapInsets = new Insets(0, 0, 0, 0);
    }
  }
  
  /**
   * A gap of 0 or less becomes no gap.
   */
  public BorderDoubleLine(Color colorOut, Color colorIn, boolean disposable, int gap, int style)
      throws NullPointerException
  {
    // A gap of 4 gives 4 on every side, while 0 or -2 passes null and so leaves no gap.
    this(colorOut, colorIn, disposable, (gap > 0 ? new Insets(gap, gap, gap, gap) : null), style);
  }
  
  public BorderDoubleLine(Device dev, int colorIdOut, int colorIdIn, Insets gap, int style)
     throws NullPointerException {
    // System colors are passed with disposable false, so dispose leaves them alone.
    this(dev.getSystemColor(colorIdOut), dev.getSystemColor(colorIdIn), false, gap, style);
  }
  
  public BorderDoubleLine(Device dev, int colorIdOut, int colorIdIn, int gap, int style)
      throws NullPointerException
  {
    this(dev.getSystemColor(colorIdOut), dev.getSystemColor(colorIdIn), false, gap, style);
  }
  
  private final boolean disposable;
  private final int style;
  private final Insets gapInsets;
  private Color colorOut;
  private Color colorIn;

  @Override
  public void dispose() {
    // The fields are cleared after disposing, so a second call does nothing and paintBorder stops
    // drawing.
    if( disposable ) {
      if( colorOut != null ) {
        colorOut.dispose();
        colorOut = null;
      }
      if( colorIn != null ) {
        colorIn.dispose();
        colorIn = null;
      }
    }
  }

  @Override
  public final Insets getInsets() {
    // Two pixels for the two lines plus the gap; a gap of 3 gives insets of 5 on each side.
    return new Insets(2+gapInsets.top, 2+gapInsets.left, 2+gapInsets.bottom, 2+gapInsets.right);
  }

  @Override
  public void paintBorder(Control control, GC gc, int x, int y, int width, int height) {
    if( colorOut == null || colorIn == null ) {
      return;
    }
    Color prev = gc.getForeground();
    if( (style & STYLE_ETCHED) != 0 ) {
      gc.setForeground(colorOut);
      // The outer rounded outline is two pixels narrower than the area, and the inner one sits one
      // pixel inside it, both using the arc size from Const.ARC_M.
      gc.drawRoundRectangle(x, y, width-2, height-2, Const.ARC_M.x, Const.ARC_M.y);
      gc.setForeground(colorIn);
      gc.drawRoundRectangle(x+1, y+1, width-4, height-4, Const.ARC_M.x, Const.ARC_M.y);
    } else {
      gc.setForeground(colorOut);
      // An SWT outline covers width+1 pixels, so width-1 keeps the outer line inside the area. The
      // inner line is skipped when the area is 1 pixel or less in either direction.
      gc.drawRectangle(x, y, width-1, height-1);
      if( width > 1 && height > 1 ) {
        gc.setForeground(colorIn);
        gc.drawRectangle(x+1, y+1, width-3, height-3);
      }
    }
    // Restores the caller's foreground color.
    gc.setForeground(prev);
  }
}
