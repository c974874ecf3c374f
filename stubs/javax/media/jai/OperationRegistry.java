// Stand-in for Java Advanced Imaging (javax.media.jai): the registry of operation descriptors and their rendered-image factories.
package javax.media.jai;

import java.awt.image.renderable.RenderedImageFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Operation descriptors and, per operation, the factories that render it in registration order.
 * Operation names ignore case.
 */
public class OperationRegistry {
    private final Map<String, OperationDescriptor> descriptors = new HashMap<String, OperationDescriptor>();
    private final Map<String, List<RenderedImageFactory>> factories = new HashMap<String, List<RenderedImageFactory>>();

    OperationRegistry() {
    }

    private static String key(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        return name.toLowerCase(Locale.ROOT);
    }

    /**
     * @throws IllegalArgumentException if an operation of that name is registered already
     */
    public synchronized void registerDescriptor(OperationDescriptor descriptor) {
        final String key = key(descriptor.getName());
        if (descriptors.containsKey(key)) {
            throw new IllegalArgumentException("Operation already registered: " + descriptor.getName());
        }
        descriptors.put(key, descriptor);
    }

    /**
     * Adds a factory for the "rendered" mode of a registered operation.
     *
     * @throws IllegalArgumentException if the operation is unknown or the factory is not a
     *             RenderedImageFactory
     */
    public synchronized void registerFactory(String modeName, String descriptorName, String productName,
            Object factory) {
        // JAI also takes renderable, collection and renderableCollection factories and orders them
        // by product; this stub accepts only rendered ones and ignores productName.
        if (!"rendered".equalsIgnoreCase(modeName) || !(factory instanceof RenderedImageFactory)) {
            throw new IllegalArgumentException("Only rendered image factories are supported: " + factory);
        }
        final String key = key(descriptorName);
        if (!descriptors.containsKey(key)) {
            throw new IllegalArgumentException("Unknown operation: " + descriptorName);
        }
        factories.computeIfAbsent(key, k -> new ArrayList<RenderedImageFactory>()).add((RenderedImageFactory) factory);
    }

    /** The descriptor, or null. */
    synchronized OperationDescriptor descriptor(String name) {
        return descriptors.get(key(name));
    }

    /** The factories of the operation, in registration order. */
    synchronized List<RenderedImageFactory> factories(String name) {
        final List<RenderedImageFactory> list = factories.get(key(name));
        return list == null ? new ArrayList<RenderedImageFactory>() : new ArrayList<RenderedImageFactory>(list);
    }
}
