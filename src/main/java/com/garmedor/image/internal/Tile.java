/*
 * Holds one computed tile: its raster, color model, position index, bounds in image and context
 * coordinates, and the context whose origin it was produced for.
 */
package com.garmedor.image.internal;

import com.deltopia.util.logging.ToString;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;

public final class Tile {
    private final Point index;
    private final ColorModel colorModel;
    private final Raster raster;
    private final Rectangle rectContext;
    private final Rectangle rectImage;
    private final Context context;

    Tile(final Raster raster, final ColorModel colorModel,
            final Rectangle rectImage, final Rectangle rectContext,
            final Context context, final Point index)
            throws NullPointerException
    {
        // These checks run only when assertions are enabled, and colorModel is not checked at all.
        assert rectImage != null;
        assert rectContext != null;
        assert raster != null;
        assert context != null;
        assert index != null;

        this.raster = raster;
        this.colorModel = colorModel;
        this.rectImage = rectImage;
        this.rectContext = rectContext;
        this.context = context;
        this.index = index;
    }

    public ColorModel getColorModel() {
        return this.colorModel;
    }

    public final Point getIndex() {
        return this.index;
    }

    public Point getOrigin() {
        return this.context.getOrigin();
    }

    public Raster getRaster() {
        return this.raster;
    }

    public Rectangle getRectContext() {
        // getBounds returns a new Rectangle, so callers can change the result without affecting
        // the tile.
        return rectContext.getBounds();
    }

    /**
     * Shifts the context rectangle by the difference between the given origin and the context's
     * origin, then clips it to the unshifted rectangle. For example, rect 0,0,100,100 with context
     * origin 10,10 and origin 30,20 moves by 20,10 and clips to 20,10,80,90.
     */
    public Rectangle getRectContext(final Point origin) {
        // getLocation returns a copy, so translating it leaves the caller's point unchanged.
        Point translate = origin.getLocation();
        final Point tileOrigin = context.getOrigin();

        translate.translate(-tileOrigin.x, -tileOrigin.y);

        final Rectangle result = rectContext.getBounds();

        if (translate.x == 0 && translate.y == 0)
            return result;
        result.translate(translate.x, translate.y);

        return result.intersection(rectContext);
    }

    public Rectangle getRectImage() {
        return rectImage.getBounds();
    }

    @Override
    public String toString() {
        return new ToString()
            .append("rectImage", rectImage)
            .append(", rectContext", rectContext)
            .append(", origin", context.getOrigin())
            .append(", hasRaster", this.raster != null)
            .toString();
    }
}
