package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

/**
 * A number with a unit; coefficient_ converts between the unit and the function's unit.
 */
public abstract class NumericWithCoeffController extends EditableNumericController {
	public double coefficient_;

	public NumericWithCoeffController(Activity activity, VR2CalculatorDocument.Control control, iCalculatorBuildListener listener) {
		super(activity, control, listener);
	}
}
