package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;
import android.view.View;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

/**
 * One control of a calculator with its view.
 */
public abstract class AbstractController {
	public ControlView view;
	public VR2CalculatorDocument.Control control;
	public boolean isInput;
	public boolean isOutput;

	public AbstractController(Activity activity, VR2CalculatorDocument.Control control) {
		this.control = control;
	}

	/** Puts the document's value back; a control with no value of its own keeps what it shows. */
	public void setDefaultValue() {
	}

	public void redrowControllerView(Activity activity, iCalculatorBuildListener listener) {
		view.layoutWithViewController(activity, listener);
	}

	public void moveBy(int x, int y) {
		view.moveBy(x, y);
	}

	/**
	 * A tap on a button of the control takes the focus, so an edit box being typed in takes its
	 * value.
	 */
	public void onFocuseController(View v) {
		v.setFocusableInTouchMode(true);
		v.requestFocus();
	}
}
