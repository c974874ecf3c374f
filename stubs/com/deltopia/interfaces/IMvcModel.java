// Stand-in for the maker's utility library (com.deltopia): marker for the model of a model-view-controller triple.
package com.deltopia.interfaces;

public interface IMvcModel {
}
