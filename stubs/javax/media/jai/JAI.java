// Stand-in for Java Advanced Imaging (javax.media.jai): the default instance (registry, tile cache, scheduler, hints) and the operation factory.
package javax.media.jai;

import java.awt.RenderingHints;
import java.awt.image.renderable.ParameterBlock;

/**
 * Creates deferred operation nodes and holds the shared registry, tile cache and scheduler.
 */
public final class JAI {
    /** Rendering hint key whose values must be instances of one class. */
    private static final class Key extends RenderingHints.Key {
        private final Class<?> valueClass;
        private final String name;

        Key(int id, Class<?> valueClass, String name) {
            super(id);
            this.valueClass = valueClass;
            this.name = name;
        }

        @Override
        public boolean isCompatibleValue(Object value) {
            return valueClass.isInstance(value);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** Hint: the {@link ImageLayout} wanted for the result. */
    public static final RenderingHints.Key KEY_IMAGE_LAYOUT = new Key(101, ImageLayout.class, "ImageLayout");
    /** Hint: the {@link TileCache} the result's tiles go to. */
    public static final RenderingHints.Key KEY_TILE_CACHE = new Key(102, TileCache.class, "TileCache");
    /** Hint: the {@link Interpolation} to use. */
    public static final RenderingHints.Key KEY_INTERPOLATION = new Key(103, Interpolation.class, "Interpolation");

    private static final long DEFAULT_CACHE_BYTES = 16L * 1024 * 1024;

    private static final class Holder {
        static final JAI INSTANCE = new JAI();
    }

    private final OperationRegistry registry;
    private final TileCache tileCache;
    private final TileScheduler scheduler;
    private final RenderingHints hints;

    private JAI() {
        registry = new OperationRegistry();
        BuiltinOps.registerAll(registry);
        tileCache = new LruTileCache(DEFAULT_CACHE_BYTES);
        scheduler = new TileScheduler(Math.max(2, Runtime.getRuntime().availableProcessors()));
        hints = new RenderingHints(KEY_TILE_CACHE, tileCache);
    }

    public static JAI getDefaultInstance() {
        return Holder.INSTANCE;
    }

    public OperationRegistry getOperationRegistry() {
        return registry;
    }

    public TileCache getTileCache() {
        return tileCache;
    }

    TileScheduler scheduler() {
        return scheduler;
    }

    public static RenderedOp create(String opName, ParameterBlock args) {
        return create(opName, args, null);
    }

    /**
     * A deferred node for the operation: the block is checked and completed with the defaults,
     * and the default hints (with the tile cache) are merged under the given ones.
     *
     * @throws IllegalArgumentException if the operation is unknown or the block does not fit it
     */
    public static RenderedOp create(String opName, ParameterBlock args, RenderingHints hints) {
        final JAI jai = getDefaultInstance();
        final OperationDescriptor od = jai.registry.descriptor(opName);
        if (od == null) {
            throw new IllegalArgumentException("Unknown operation: " + opName);
        }
        // Only OperationDescriptorImpl blocks are checked here; JAI validates every descriptor's
        // arguments through validateArguments and throws IllegalArgumentException when they do not
        // fit.
        final ParameterBlock pb = od instanceof OperationDescriptorImpl
                ? ((OperationDescriptorImpl) od).validate(args)
                : (ParameterBlock) args.clone();
        final RenderingHints merged = new RenderingHints(null);
        merged.add(jai.hints);
        if (hints != null) {
            merged.add(hints);
        }
        return new RenderedOp(jai.registry, od.getName(), pb, merged);
    }
}
