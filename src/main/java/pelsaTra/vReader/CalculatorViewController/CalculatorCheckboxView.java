/*
 * Wraps a new CheckBox, registered with the build listener when it is constructed, and places it
 * in absolute coordinates between the control's left and right label widths. It uses the same
 * cursor and border handling as the button view. moveBy shifts the box after it has been placed.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;
import android.widget.AbsoluteLayout;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

/**
 * A check box between the control's labels.
 */
public class CalculatorCheckboxView extends AbstractView {
	public CompoundButton check;

	public CalculatorCheckboxView(Activity activity, VR2CalculatorDocument.Control ctrl, iCalculatorBuildListener listener) {
		super(activity, ctrl);
		check = new CheckBox(activity);
		listener.addConntrollerView(check, ctrl);
	}

	public void layoutWithViewController(Activity activity, iCalculatorBuildListener listener) {
		int containerWidth = control.GetWidth() * listener.getContainerWidthForControl(control) / 100;
		int leftWidth = control.GetLWidth() * containerWidth / 100;
		int rightWidth = control.GetRWidth() * containerWidth / 100;
		// The width is worked out as in the button view, but the height is always one row minus
		// the border, whatever GetHeight returns.
		check.setLayoutParams(new AbsoluteLayout.LayoutParams(containerWidth - (leftWidth + rightWidth),
				listener.getRowHeight() - listener.getBorder(), listener.getCursor().x + leftWidth,
				listener.getCursor().y + listener.getBorder()));
		listener.getCursor().x += listener.getBorder();
	}

	public void moveBy(int x, int y) {
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) check.getLayoutParams();
		params.x += x;
		params.y += y;
	}
}
