/*
 * Adds a boolean value_ to InputController for inputs that are on or off; the constructor only
 * forwards its arguments.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

/**
 * An input that is on or off.
 */
public abstract class BooleanController extends InputController {
	public boolean value_;

	public BooleanController(Activity activity, VR2CalculatorDocument.Control control, iCalculatorBuildListener listener) {
		super(activity, control, listener);
	}
}
