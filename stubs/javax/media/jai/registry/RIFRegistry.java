// Stand-in for Java Advanced Imaging (javax.media.jai.registry): registration of rendered-image factories.
package javax.media.jai.registry;

import java.awt.image.renderable.RenderedImageFactory;

import javax.media.jai.OperationRegistry;

/**
 * Registers rendered-image factories.
 */
public final class RIFRegistry {
    private RIFRegistry() {
    }

    /** Adds a factory for the operation; rendering uses the first one that returns an image. */
    public static void register(OperationRegistry registry, String operationName, String productName,
            RenderedImageFactory factory) {
        // A null registry throws here, unlike JAI, which then uses the default instance's
        // registry.
        registry.registerFactory("rendered", operationName, productName, factory);
    }
}
