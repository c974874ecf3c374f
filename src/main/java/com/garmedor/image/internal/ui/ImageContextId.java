package com.garmedor.image.internal.ui;

/**
 * Help context ids of the image comparison.
 */
public final class ImageContextId {

	/**
	 * The ids are plain strings; changing one detaches the help topic registered under it.
	 */
	public static final String IMAGE_COMPARISON_WINDOW = "com.garmedor.image.image_comparison_window"; //$NON-NLS-1$

	public static final String IMAGE_PREF_PAGE = "com.garmedor.image.image_pref_page"; //$NON-NLS-1$

	/**
	 * Constants only; never instantiated.
	 */
	private ImageContextId() {
	}
}
