/*
 * Holds the image plug-in's dashboard labels, delta kind names and loader or reader error texts as
 * public static strings. The static initializer has NLS fill every field from the message bundle
 * as the class loads, so the fields can be read directly, with placeholders filled through
 * NLS.bind.
 */
package com.garmedor.image.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Messages of the image plug-in, read from messages.properties.
 */
public class Msg
extends NLS
{
	/**
	 * Base name of the properties bundle, resolved within this package.
	 */
	private static final String BUNDLE_NAME = "com.garmedor.image.internal.messages"; //$NON-NLS-1$

	public static String ImageDashboard_actualSize;
	public static String ImageDashboard_fitImage;
	public static String ImageDashboard_info;
	public static String ImageDashboard_showPanner;
	public static String ImageDashboard_threshold;
	public static String ImageDeltaKind_all;
	public static String ImageDeltaKind_changed;
	public static String ImageDeltaKind_conflict;
	public static String ImageDeltaKind_same;
	/** {0} cause, {1} what to do */
	public static String ImageLoader_errCauseAction;
	public static String ImageLoader_errCannotRead;
	public static String ImageLoader_errEmailSupport;
	/** {0} width, {1} height */
	public static String ImageLoader_errInvalidDimensions;
	public static String ImageLoader_errInvalidParams;
	public static String ImageLoader_errNoReader;
	public static String ImageReader_errNoSampleModel;

	static {
		// NLS matches each field to the key of the same name, so renaming a field also requires
		// renaming its key.
		NLS.initializeMessages(BUNDLE_NAME, Msg.class);
	}

	/**
	 * Only the static fields are used; no instance is made.
	 */
	private Msg()
	{ }

}//class Msg
