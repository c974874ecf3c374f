/*
 * Image source that reads its whole image once, during construction, and returns that same image
 * for every context until it is disposed.
 */
package com.garmedor.image.internal;

import com.garmedor.image.internal.common.ImageOpUtil;

import java.io.IOException;

import javax.media.jai.PlanarImage;

final class SingleImageSource extends BaseImageSource {
    private PlanarImage imageFull;

    public SingleImageSource(final IDataProvider dataProvider)
            throws IOException
    {
        super(dataProvider);

        // The tile size is set to the full image size, so the loader reads the image as a single
        // tile.
        this.loader.setTileWidth(this.info.width);
        this.loader.setTileHeight(this.info.height);

        imageFull = read();
    }

    @Override
    public PlanarImage bestImage(final Context context) {
        final PlanarImage result;
        // This lock pairs with the one in dispose, and a null field means dispose has already run.
        synchronized (this) {
            result = imageFull;
        }
        if (result == null)
            throw new IllegalStateException("Already disposed");
        return result;
    }

    @Override
    public void dispose() {
        final PlanarImage imageToDispose;
        // The field is cleared under the lock and disposal runs outside it, so a second call finds
        // null and does nothing.
        synchronized (this) {
            imageToDispose = imageFull;
            imageFull = null;
        }
        if (imageToDispose != null)
            ImageOpUtil.disposePlanarImageChain(imageToDispose);
    }
}
