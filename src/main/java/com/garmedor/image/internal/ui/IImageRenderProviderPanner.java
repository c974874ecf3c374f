package com.garmedor.image.internal.ui;

import com.garmedor.image.internal.Scale;
import com.garmedor.script.Role;

import java.awt.Rectangle;

/**
 * Render provider of a panner: sizes are thumbnail sizes, and the part of the image visible in the
 * main canvas can be mapped into the thumbnail.
 */
public interface IImageRenderProviderPanner extends IImageRenderProvider {

	/**
	 * Scale from main canvas pixels to panner pixels.
	 */
	Scale getRelativeScale(Role role);

	/**
	 * Part of the image visible in the main canvas, in thumbnail pixels; empty when none is.
	 */
	Rectangle getVisibleRect(Role role);
}
