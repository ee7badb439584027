package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

/**
 * A number typed in a box, which may be left empty.
 */
public abstract class EditableNumericController extends NumericController {
	public boolean empty_;
	public boolean valid_when_empty_;

	public EditableNumericController(Activity activity, VR2CalculatorDocument.Control control, iCalculatorBuildListener listener) {
		super(activity, control, listener);
	}
}
