// Stand-in for the host application's base diff view: one pane per role, the input and the
// controller.
package com.garmedor.ui;

import com.garmedor.DiffDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.script.Role;

import org.eclipse.swt.widgets.Composite;

/**
 * Base of a diff view. A subclass makes a content area for every role and may supply a controller
 * through {@link #createController()}.
 */
public abstract class DiffView extends Composite {
	private final DeltaColor deltaColor = new DeltaColor();
	private DiffDoc input;
	private DiffController controller;
	private boolean controllerCreated;

	public DiffView(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Returns the content area of a role; there is one for every role, also in a two-way diff.
	 */
	public abstract ContentArea contentArea(Role role);

	public DiffDoc getInput() {
		return input;
	}

	/**
	 * Sets the comparison shown; the view does not own it.
	 */
	public void setInput(DiffDoc input) {
		this.input = input;
	}

	public boolean isThreeWay() {
		return getInput() != null && getInput().isThreeWay();
	}

	/**
	 * Returns the input document of a role.
	 */
	public IDoc doc(Role role) {
		return getInput().doc(0, role);
	}

	public DeltaColor deltaColor() {
		return deltaColor;
	}

	/**
	 * Makes the controller of the view; the base has none.
	 */
	protected DiffController createController() {
		return null;
	}

	/**
	 * Returns the controller, made once through {@link #createController()}; may be null.
	 */
	public DiffController controller() {
		if (!controllerCreated) {
			controller = createController();
			controllerCreated = true;
		}
		return controller;
	}
}
