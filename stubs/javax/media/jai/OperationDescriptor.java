// Stand-in for Java Advanced Imaging (javax.media.jai): the description of an operation, identified by its name.
package javax.media.jai;

/**
 * Describes an operation.
 */
public interface OperationDescriptor {
    /** Marks a parameter that has no default and must be given. */
    Object NO_PARAMETER_DEFAULT = new Object() {
        @Override
        public String toString() {
            return "NO_PARAMETER_DEFAULT";
        }
    };

    /** The operation name (case is ignored when looking it up). */
    String getName();
}
