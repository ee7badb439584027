/*
 * Builds one calculator control made of a numeric edit field and two inflated button views, and
 * registers all three with the build listener. layoutWithViewController positions them absolutely
 * from the listener's shared cursor. It gives half of the control's middle width to the edit field
 * and splits the other half between the two buttons. moveBy shifts all three views.
 * changeCoordinates reuses firstX, secondX and buttonsWidth saved by the layout pass, so layout
 * must run before either of them.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsoluteLayout;
import android.widget.AbsoluteLayout.LayoutParams;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.fmslib.ui.FMSTextView;

import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

public class CalculatorEditTwoButtonView extends AbstractView {
	public FMSEditText edit;
	public RelativeLayout buttonFirst, buttonSecond;
	private FMSTextView buttonTextFirst, buttonTextSecond;

	/**
	 * Set only by layoutWithViewController. changeCoordinates reads them to restore or widen the
	 * buttons.
	 */
	private int firstX, secondX, buttonsWidth;

	public CalculatorEditTwoButtonView(Activity activity,
			final VR2CalculatorDocument.Control ctrl,
			iCalculatorBuildListener listener) {
		super(activity, ctrl);
		edit = new FMSEditText(activity);
		edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// The hint is applied only when the placeholder flag is set and the placeholder text is
		// non-empty.
		if (0 != (ctrl.GetFlags() & VR2CalculatorDocument.ControlFlags.cfPlaceholder.mask)) {
			String placeholder = ctrl.GetPlaceholderValue();
			if (placeholder.length() > 0) {
				edit.setHint(placeholder, false);
			}
		}
		edit.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL);

		edit.setTextColor(Color.BLACK);
		edit.setTextSize(textSize);

		// setBackground exists from API 16 onward, so older devices take the deprecated
		// setBackgroundDrawable path.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			edit.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.vreader_edittext_bg));
		} else {
			edit.setBackground(ContextCompat.getDrawable(activity, R.drawable.vreader_edittext_bg));
		}

		buttonFirst = (RelativeLayout) activity.getLayoutInflater().inflate(
				R.layout.vreader_btn_view, null);
		buttonTextFirst = (FMSTextView) buttonFirst
				.findViewById(R.id.vreader_tv);
		buttonTextFirst.setTextSize(textSize);

		buttonSecond = (RelativeLayout) activity.getLayoutInflater().inflate(
				R.layout.vreader_btn_view, null);
		buttonTextSecond = (FMSTextView) buttonSecond
				.findViewById(R.id.vreader_tv);
		// The second button's text is one size step smaller than the first button's.
		buttonTextSecond.setTextSize(textSize - 1);

		listener.addConntrollerView(edit, ctrl);
		listener.addConntrollerView(buttonFirst, ctrl);
		listener.addConntrollerView(buttonSecond, ctrl);
	}

	public void layoutWithViewController(Activity activity,
			iCalculatorBuildListener listener) {

		// All widths are integer percentages. For example, GetWidth 50 in an 800 px container
		// gives 400. LWidth 25 gives 100 and RWidth 0 gives 0, leaving middleWidth 300. That is
		// 150 for the edit field and buttonsWidth 75 for each button.
		int containerWidth = control.GetWidth()
				* listener.getContainerWidthForControl(control) / 100;
		int leftWidth = control.GetLWidth() * containerWidth / 100;
		int rightWidth = control.GetRWidth() * containerWidth / 100;

		int middleWidth = containerWidth - (leftWidth + rightWidth);

		int massWidthBtn = middleWidth / 2;
		int massWidthEdit = middleWidth / 2;

		edit.setLayoutParams(new AbsoluteLayout.LayoutParams(massWidthEdit,
				listener.getRowHeight() * control.GetHeight()
						- listener.getBorder(), listener.getCursor().x
						+ leftWidth, listener.getCursor().y
						+ listener.getBorder()));

		buttonsWidth = massWidthBtn / 2;

		// The cursor is shared listener state, so each border added here persists. One layout pass
		// moves cursor x right by three borders in total.
		listener.getCursor().x += listener.getBorder(); // border between edit
														// and button
		firstX = listener.getCursor().x + leftWidth + massWidthEdit;

		buttonFirst.setLayoutParams(new AbsoluteLayout.LayoutParams(
				buttonsWidth, listener.getRowHeight() * control.GetHeight()
						- listener.getBorder(), firstX, listener.getCursor().y
						+ listener.getBorder()));

		listener.getCursor().x += listener.getBorder();
		// The second button starts one button width after the first, plus the extra border just
		// added to the cursor.
		secondX = listener.getCursor().x + leftWidth + massWidthEdit
				+ buttonsWidth;

		buttonSecond.setLayoutParams(new AbsoluteLayout.LayoutParams(
				buttonsWidth, listener.getRowHeight() * control.GetHeight()
						- listener.getBorder(), secondX, listener.getCursor().y
						+ listener.getBorder()));

		// The caller, ControlView, later advances the cursor by the full container width on top of
		// these three borders.
		listener.getCursor().x += listener.getBorder();

	}

	public void moveBy(int x, int y) {
		// The casts require layout params already set by layoutWithViewController. The offsets are
		// added directly to the existing params objects.
		LayoutParams fmLayoutParams = (LayoutParams) edit.getLayoutParams();
		fmLayoutParams.x += x;
		fmLayoutParams.y += y;

		fmLayoutParams = (LayoutParams) buttonFirst.getLayoutParams();
		fmLayoutParams.x += x;
		fmLayoutParams.y += y;

		fmLayoutParams = (LayoutParams) buttonSecond.getLayoutParams();
		fmLayoutParams.x += x;
		fmLayoutParams.y += y;
	}

	public void setFirstText(String text) {
		buttonTextFirst.setText(text);
	}

	public void setSecondText(String text) {
		buttonTextSecond.setText(text);
	}

	/**
	 * With both buttons visible, the normal widths and the second button's x are restored. With
	 * only one visible, it takes double width, e.g. 75 becomes 150, and the second button moves to
	 * firstX. With neither visible, nothing changes.
	 */
	public void changeCoordinates() {
		if (buttonSecond.getVisibility() == View.VISIBLE
				&& buttonFirst.getVisibility() == View.VISIBLE) {
			LayoutParams params = (LayoutParams) buttonFirst.getLayoutParams();
			params.width = buttonsWidth;
			params = (LayoutParams) buttonSecond.getLayoutParams();
			params.width = buttonsWidth;
			params.x = secondX;
		} else if (buttonSecond.getVisibility() == View.VISIBLE
				&& buttonFirst.getVisibility() != View.VISIBLE) {
			LayoutParams paramsSecond = (LayoutParams) buttonSecond
					.getLayoutParams();
			paramsSecond.width = buttonsWidth * 2;
			paramsSecond.x = firstX;
		} else if (buttonSecond.getVisibility() != View.VISIBLE
				&& buttonFirst.getVisibility() == View.VISIBLE) {
			LayoutParams paramsFirst = (LayoutParams) buttonFirst
					.getLayoutParams();
			paramsFirst.width = buttonsWidth * 2;
		}
	}

	/**
	 * Only the two button labels are recoloured. The edit field keeps its black text.
	 */
	public void setTextColor(int color) {
		buttonTextFirst.setTextColor(color);
		buttonTextSecond.setTextColor(color);
	}
}
