/*
 * Builds a single numeric edit field for a calculator control and registers it with the build
 * listener. It lays the field out in the control's middle width at the shared cursor and shifts it
 * on request.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsoluteLayout;
import android.widget.AbsoluteLayout.LayoutParams;

import com.zalnolin.fmslib.ui.FMSEditText;

import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

public class CalculatorEditboxView extends AbstractView {
	public FMSEditText edit;

	public CalculatorEditboxView(Activity activity,
			final VR2CalculatorDocument.Control ctrl,
			iCalculatorBuildListener listener) {
		super(activity, ctrl);
		edit = new FMSEditText(activity);

		edit.setTextColor(Color.BLACK);
		edit.setTextSize(textSize);

		if (0 != (ctrl.GetFlags() & VR2CalculatorDocument.ControlFlags.cfPlaceholder.mask)) {
			String placeholder = ctrl.GetPlaceholderValue();
			if (placeholder.length() > 0) {
				edit.setHint(placeholder, false);
			}
		}

		edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Unlike the two-button variant, this field also accepts a sign, so negative numbers can
		// be typed.
		edit.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL
				| InputType.TYPE_NUMBER_FLAG_SIGNED);

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			edit.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.vreader_edittext_bg));
		} else {
			edit.setBackground(ContextCompat.getDrawable(activity, R.drawable.vreader_edittext_bg));
		}

		listener.addConntrollerView(edit, ctrl);
	}

	public void layoutWithViewController(Activity activity,
			iCalculatorBuildListener listener) {

		// Example: GetWidth 100 in a 600 px container gives 600. LWidth 30 gives 180 and RWidth 20
		// gives 120, so the edit field is 300 wide and starts 180 px right of the cursor.
		int containerWidth = control.GetWidth()
				* listener.getContainerWidthForControl(control) / 100;
		int leftWidth = control.GetLWidth() * containerWidth / 100;
		int rightWidth = control.GetRWidth() * containerWidth / 100;

		int height = listener.getRowHeight() * control.GetHeight()
				- listener.getBorder();
		edit.setLayoutParams(new AbsoluteLayout.LayoutParams(containerWidth
				- (leftWidth + rightWidth), height, listener.getCursor().x
				+ leftWidth, listener.getCursor().y + listener.getBorder()));
		// Adds one border to the shared cursor. ControlView then advances it by the container
		// width.
		listener.getCursor().x += listener.getBorder();
	}

	public void moveBy(int x, int y) {

		// Needs layout params from layoutWithViewController. Changes them in place.
		LayoutParams fmLayoutParams = (LayoutParams) edit.getLayoutParams();
		fmLayoutParams.x += x;
		fmLayoutParams.y += y;

	}
}
