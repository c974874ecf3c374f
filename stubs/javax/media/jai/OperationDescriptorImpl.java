// Stand-in for Java Advanced Imaging (javax.media.jai): a table-driven operation descriptor that checks sources and parameters and fills in defaults.
package javax.media.jai;

import java.awt.image.renderable.ParameterBlock;
import java.util.Locale;

/**
 * Describes an operation by tables: resources (with "GlobalName"), modes, sources and parameters.
 */
public abstract class OperationDescriptorImpl implements OperationDescriptor {
    private final String name;
    private final int numSources;
    private final Class<?>[] sourceClasses;
    private final String[] paramNames;
    private final Class<?>[] paramClasses;
    private final Object[] paramDefaults;

    /**
     * @param resources pairs of key and value; "GlobalName" is the operation name
     * @param supportedModes e.g. "rendered"; the source classes row of "rendered" is used
     * @param sourceNames names of the sources, or null to take their count from the classes
     * @param sourceClasses one row of source classes per mode, or null
     * @param paramNames the parameter names, or null
     * @param paramClasses the parameter classes
     * @param paramDefaults the defaults, {@link #NO_PARAMETER_DEFAULT} for none; null for no defaults
     * @param validParamValues not checked
     */
    public OperationDescriptorImpl(String[][] resources, String[] supportedModes, String[] sourceNames,
            Class[][] sourceClasses, String[] paramNames, Class[] paramClasses, Object[] paramDefaults,
            Object[] validParamValues) {
        String globalName = null;
        for (String[] pair : resources) {
            if (pair.length > 1 && "GlobalName".equals(pair[0])) {
                globalName = pair[1];
            }
        }
        if (globalName == null) {
            throw new IllegalArgumentException("No GlobalName resource");
        }
        this.name = globalName;
        int mode = 0;
        for (int i = 0; supportedModes != null && i < supportedModes.length; i++) {
            if ("rendered".equalsIgnoreCase(supportedModes[i])) {
                mode = i;
            }
        }
        this.sourceClasses = sourceClasses == null ? new Class<?>[0] : sourceClasses[mode];
        this.numSources = sourceNames != null ? sourceNames.length : this.sourceClasses.length;
        this.paramNames = paramNames == null ? new String[0] : paramNames.clone();
        this.paramClasses = paramClasses == null ? new Class<?>[0] : paramClasses.clone();
        if (this.paramClasses.length != this.paramNames.length) {
            throw new IllegalArgumentException("Parameter names and classes differ in number");
        }
        this.paramDefaults = new Object[this.paramNames.length];
        for (int i = 0; i < this.paramDefaults.length; i++) {
            this.paramDefaults[i] = paramDefaults == null ? NO_PARAMETER_DEFAULT : paramDefaults[i];
        }
    }

    @Override
    public String getName() {
        return name;
    }

    final int getNumParameters() {
        return paramNames.length;
    }

    final Object getParamDefault(int index) {
        return paramDefaults[index];
    }

    /** Index of the parameter, ignoring case; -1 if unknown. */
    final int indexOfParameter(String paramName) {
        for (int i = 0; i < paramNames.length; i++) {
            if (paramNames[i].toLowerCase(Locale.ROOT).equals(paramName.toLowerCase(Locale.ROOT))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A copy of the block with the parameter defaults filled in, after checking the number and
     * classes of the sources and parameters.
     *
     * @throws IllegalArgumentException if the block does not fit
     */
    final ParameterBlock validate(ParameterBlock block) {
        final ParameterBlock pb = block == null ? new ParameterBlock() : (ParameterBlock) block.clone();
        if (pb.getNumSources() < numSources) {
            throw new IllegalArgumentException(name + ": needs " + numSources + " source(s), got " + pb.getNumSources());
        }
        for (int i = 0; i < numSources; i++) {
            final Object source = pb.getSource(i);
            final Class<?> cls = i < sourceClasses.length ? sourceClasses[i] : null;
            if (source == null || (cls != null && !cls.isInstance(source))) {
                throw new IllegalArgumentException(name + ": source " + i + " is not a " + cls + ": " + source);
            }
        }
        if (pb.getNumParameters() > paramNames.length) {
            throw new IllegalArgumentException(name + ": too many parameters: " + pb.getNumParameters());
        }
        for (int i = 0; i < paramNames.length; i++) {
            Object value = i < pb.getNumParameters() ? pb.getObjectParameter(i) : null;
            if (value == null) {
                value = paramDefaults[i];
                if (value == NO_PARAMETER_DEFAULT) {
                    throw new IllegalArgumentException(name + ": parameter \"" + paramNames[i] + "\" is required");
                }
            }
            if (value != null && !paramClasses[i].isInstance(value)) {
                throw new IllegalArgumentException(name + ": parameter \"" + paramNames[i] + "\" must be a "
                        + paramClasses[i].getName() + ", not " + value.getClass().getName());
            }
            if (i < pb.getNumParameters()) {
                pb.set(value, i);
            }
            else {
                pb.add(value);
            }
        }
        return pb;
    }
}
