// Stand-in for Java Advanced Imaging (javax.media.jai): a provider that adds operations to an OperationRegistry.
package javax.media.jai;

/**
 * Registers operations.
 */
public interface OperationRegistrySpi {
    void updateRegistry(OperationRegistry registry);
}
