// Stand-in for the maker's utility library (com.deltopia): marker for the controller of a model-view-controller triple.
package com.deltopia.interfaces;

public interface IMvcController {
}
