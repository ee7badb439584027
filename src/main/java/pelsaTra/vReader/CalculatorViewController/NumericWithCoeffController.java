package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

/**
 * A typed number with a unit; coefficient_ converts it (units per kg, or cm per unit).
 */
public abstract class NumericWithCoeffController extends EditableNumericController {
	public double coefficient_;

	public NumericWithCoeffController(Activity activity, VR2CalculatorDocument.Control control, iCalculatorBuildListener listener) {
		super(activity, control, listener);
	}
}
