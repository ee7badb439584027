package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

/**
 * The input or output view of one control, placed by its layout params in the calculator's
 * AbsoluteLayout.
 */
public abstract class AbstractView {
	public VR2CalculatorDocument.Control control;
	public float textSize = 16;

	public AbstractView(Activity activity, VR2CalculatorDocument.Control control) {
		this.control = control;
	}

	public abstract void layoutWithViewController(Activity activity, iCalculatorBuildListener listener);

	public abstract void moveBy(int x, int y);
}
