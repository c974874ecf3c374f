// Stand-in for Java Advanced Imaging (javax.media.jai): a parameter block that knows its operation's parameter names and defaults.
package javax.media.jai;

import java.awt.image.renderable.ParameterBlock;

/**
 * A {@link ParameterBlock} prefilled with the defaults of an operation's parameters, which can be
 * set by name (case is ignored).
 */
public class ParameterBlockJAI extends ParameterBlock {
    private static final long serialVersionUID = 1L;

    private final transient OperationDescriptorImpl descriptor;

    /**
     * @throws IllegalArgumentException if the operation is unknown
     */
    public ParameterBlockJAI(String operationName) {
        final OperationDescriptor od = JAI.getDefaultInstance().getOperationRegistry().descriptor(operationName);
        if (!(od instanceof OperationDescriptorImpl)) {
            throw new IllegalArgumentException("Unknown operation: " + operationName);
        }
        descriptor = (OperationDescriptorImpl) od;
        for (int i = 0; i < descriptor.getNumParameters(); i++) {
            final Object def = descriptor.getParamDefault(i);
            add(def == OperationDescriptor.NO_PARAMETER_DEFAULT ? null : def);
        }
    }

    /**
     * @throws IllegalArgumentException if the operation has no parameter of that name
     */
    public ParameterBlockJAI setParameter(String paramName, Object value) {
        // Any value is stored here, unlike JAI, which throws IllegalArgumentException for a value
        // of the wrong class.
        final int index = descriptor.indexOfParameter(paramName);
        if (index < 0) {
            throw new IllegalArgumentException("Unknown parameter of " + descriptor.getName() + ": " + paramName);
        }
        set(value, index);
        return this;
    }
}
