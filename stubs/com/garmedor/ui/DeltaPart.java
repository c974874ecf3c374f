// Stand-in for the host application's parts of a delta decoration.
package com.garmedor.ui;

/**
 * Part of a delta decoration that a colour is for.
 */
public enum DeltaPart {
	BORDER, BG
}
