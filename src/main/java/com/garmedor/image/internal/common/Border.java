/*
 * Base for borders drawn on SWT controls: subclasses report insets and paint into an x, y, width,
 * height area, and the final overloads unpack AWT or SWT rectangles into that call. dispose does
 * nothing unless overridden.
 */
package com.garmedor.image.internal.common;

import java.awt.Insets;
import java.awt.Rectangle;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Control;

public abstract class Border {
  public void dispose() {}
  
  public abstract Insets getInsets();
  
  public abstract void paintBorder(Control control, GC gc, int x, int y, int width, int height);
  
  public final void paintBorder(Control control, GC gc, Rectangle clientRect) {
    paintBorder(control, gc, clientRect.x, clientRect.y, clientRect.width, clientRect.height);
  }
  
  public final void paintBorder(Control control, GC gc, org.eclipse.swt.graphics.Rectangle clientRect) {
    paintBorder(control, gc, clientRect.x, clientRect.y, clientRect.width, clientRect.height);
  }
}
