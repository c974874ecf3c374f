package com.garmedor.image.internal.common.operation;

import java.util.Collection;

import javax.media.jai.JAI;
import javax.media.jai.OperationDescriptor;
import javax.media.jai.OperationDescriptorImpl;
import javax.media.jai.OperationRegistry;
import javax.media.jai.registry.RIFRegistry;

/**
 * A subclass of {@link OperationDescriptorImpl} that describes the Compare
 * operation.
 */
public class CompareDescriptor extends OperationDescriptorImpl {
    private static final String VENDOR = "com.garmedor.image";
    
	/** The resource strings that provide the general documentation and specify
	 * the parameter list for this operation. */
	private static final String[][] RESOURCES = {
		//
		{
			/**
			 * The name used to identify the operation bound to this descriptor.
			 */
			"GlobalName", "Compare"
		},
		//
		{
			/**
			 * The name used to identify the operation bound to this descriptor
			 * in a local registry (such as OperationRegistry).
			 */
			"LocalName", "Compare"
		},
		//
		{
			/**
			 * The name of the vendor who supplied the operation bound to this
			 * descriptor.
			 */
			"Vendor", VENDOR
		},
		//
		{
			/** A description of the operation bound to this descriptor. */
			"Description", "CompareDescriptor0"
		},
		//
		{
			/**
			 * The location on the World Wide Web where more information
			 * concerning the operation bound to this descriptor may be found.
			 */
			"DocURL", " "
		},
		//
		{
			/** The version of the operation bound to this descriptor. */
			"Version", "1.1"
		},
		//
		{
			/**
			 * A brief usage string indicating the purpose of the first
			 * parameter (arg0).
			 */
			"arg0Desc", "Describe which pixels to be shown i.e. difference type"
		},
		//
		{
			/**
			 * A brief usage string indicating the purpose of the second
			 * parameter (arg1).
			 */
			"arg1Desc", "Light factor"
		},
		//
		{
			/**
			 * A brief usage string indicating the purpose of the third
			 * parameter (arg2).
			 */
			"arg2Desc", "A flag indicating whether checker background should be drown"
                + "in operation (if true), or make destination always transparent"
                + " (if false)"
		},
		//
        {
            /**
             * A brief usage string indicating the purpose of the fourth
             * parameter (arg3).
             */
            "arg3Desc", "Comparison threshold"
        },
		//
        {
            /**
             * A brief usage string indicating the purpose of the fifth
             * parameter (arg4).
             */
            "arg4Desc", "Set this flag to true, when the first source image,"
                + " is an ancestor of the two sources"
                + "This flag takes effect only in 3-Way comparison"
        }
	};

	/** The source classes of this operation. */
	private static final Class[][] srcClasses = {
		{ Collection.class },
		{ Collection.class }
	};

	/** Whether the operation has already been registered. */
	private static volatile boolean registered = false;

	/** The supported operation modes for this operation. */
	private static final String[] supportedModes = { "rendered", "renderable" };

	/** The names of the parameters required by this operation. */
	private static final String[] paramNames = { "mode", "lightfactor", "checkered", "threshold", "ancestor" };

	/** The types of the parameters required by this operation. */
	private static final Class[] paramClasses = { 
		ImageDeltaKind.class,
		java.lang.Double.class,
		java.lang.Boolean.class,
		java.lang.Integer.class,
		java.lang.Boolean.class,
	};

	/**
	 * The default values of the parameters.
	 */
	private static final Object[] paramDefaults = {
	    ImageDeltaKind.ALL,
	    new java.lang.Double(0.0),
	    false,
	    0,
	    false
	};

	/**
	 * Constructor.
	 */
	public CompareDescriptor() {
		// The null source-name list leaves the source count unchecked, so any number of images can
		// go into the single collection source.
		super(RESOURCES, supportedModes, 
			// number of source is not validated
			null, srcClasses, paramNames, paramClasses, paramDefaults, null);
	}

	/**
	 * Registers <code>CompareDescriptor</code> and <code>CompareCRIF</code> to
	 * the default JAI registry. This method should be called before the operation
	 * is used.
	 */
	public static synchronized void register() {
		// Guarded by the class lock, so concurrent callers register the descriptor and factory
		// only once.
		if (registered) {
			return;
		}
		// The flag is set before registering, so if registration throws, later calls will not
		// retry.
		registered = true;
		final OperationRegistry or = JAI.getDefaultInstance().getOperationRegistry();
		final OperationDescriptor od = new CompareDescriptor();
		final CompareCRIF rif = new CompareCRIF();

		or.registerDescriptor(od);
		// The factory is registered under the descriptor's name and the same vendor string given
		// in RESOURCES; both must agree for JAI to find the factory.
		RIFRegistry.register(or, od.getName(), VENDOR, rif);
	}
}
