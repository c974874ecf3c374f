// Stand-in for the host application's document types.
package com.garmedor;

/**
 * Type of the documents a DiffDoc compares.
 */
public enum DocType {
    IMAGE
}
