// Stand-in for the maker's utility library (com.deltopia): the four screen directions.
package com.deltopia.ui;

/**
 * A direction on screen, e.g. one in which a sash may be dragged.
 */
public enum Direction {
    LEFT, RIGHT, UP, DOWN
}
