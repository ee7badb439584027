/*
 * Adds a double value_ to InputController for numeric inputs; the constructor only forwards to
 * InputController.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

/**
 * An input with a number value.
 */
public abstract class NumericController extends InputController {
	public double value_;

	public NumericController(Activity activity, VR2CalculatorDocument.Control control, iCalculatorBuildListener listener) {
		super(activity, control, listener);
	}
}
