package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

/**
 * One control of a calculator document with its view.
 */
public abstract class AbstractController {
	public ControlView view;
	public VR2CalculatorDocument.Control control;
	public boolean isInput;
	public boolean isOutput;
	protected Activity activity;

	public AbstractController(Activity activity, VR2CalculatorDocument.Control control) {
		this.activity = activity;
		this.control = control;
	}

	/**
	 * Back to the document's value; a control without one keeps what it shows.
	 */
	public void setDefaultValue() {
	}

	public void redrowControllerView(Activity activity, iCalculatorBuildListener listener) {
		view.layoutWithViewController(activity, listener);
	}

	public void moveBy(int x, int y) {
		view.moveBy(x, y);
	}

	/**
	 * A tap on one of the control's buttons: the keyboard goes away and the edit box being typed
	 * in loses the focus, so that it takes its text.
	 */
	public void onFocuseController(View v) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		View focused = activity.getCurrentFocus();
		if (focused != null)
			focused.clearFocus();
	}
}
