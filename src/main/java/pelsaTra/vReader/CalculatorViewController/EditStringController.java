package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

/**
 * A text typed in a box, which may be left empty.
 */
public abstract class EditStringController extends InputController {
	public String value_;
	public boolean empty_;
	public boolean valid_when_empty_;

	public EditStringController(Activity activity, VR2CalculatorDocument.Control control, iCalculatorBuildListener listener) {
		super(activity, control, listener);
	}
}
