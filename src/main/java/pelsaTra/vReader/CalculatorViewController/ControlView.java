/*
 * Wraps a control's main view with optional left and right text labels, laid out from the build
 * listener's shared cursor. The constructor creates a label for each side whose width percentage
 * is above zero, registers it, and lays everything out at once. Layout first positions the wrapped
 * view and then sizes each label to its measured text height, at least one row. It then either
 * ends the line through the listener or advances the cursor and records the line's count and
 * height for the next line break. moveBy shifts the labels and the wrapped view together.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSTextView;

import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

public class ControlView {
	public FMSTextView leftLabel, rightLabel;
	public AbstractView view;

	public ControlView(Activity activity, AbstractView view,
			iCalculatorBuildListener listener) {
		this.view = view;

		// A label is created only when its side has a positive width percentage. Otherwise the
		// field stays null and layout and moveBy skip it.
		if (view.control.GetLWidth() > 0) {
			leftLabel = new FMSTextView(activity);
			leftLabel.setGravity(Gravity.CENTER_VERTICAL);
			leftLabel.setText(view.control.GetLLabel());
			leftLabel.setTextColor(Color.BLACK);
			leftLabel.setPadding(5, 0, 0, 0);
			leftLabel.setBackgroundColor(activity.getResources().getColor(
					R.color.vreader_label_bg));

			if (0 != (view.control.GetFlags() & VR2CalculatorDocument.ControlFlags.cfLeftLabelBold.mask)) {
				leftLabel.setTypeface(Typeface.DEFAULT_BOLD);
			}

			if (0 != (view.control.GetFlags() & VR2CalculatorDocument.ControlFlags.cfLeftLabelAlignRight.mask)) {
				leftLabel.setGravity(Gravity.RIGHT);
			}

			leftLabel.setTextSize(view.textSize);
			// Labels are registered with a null control, unlike the main views, which pass their
			// control.
			listener.addConntrollerView(leftLabel, null);
		}

		if (view.control.GetRWidth() > 0) {

			rightLabel = new FMSTextView(activity);
			rightLabel.setGravity(Gravity.CENTER_VERTICAL);
			rightLabel.setText(view.control.GetRLabel());
			rightLabel.setTextColor(Color.BLACK);
			rightLabel.setPadding(5, 0, 0, 0);

			rightLabel.setBackgroundColor(activity.getResources().getColor(
					R.color.vreader_label_bg));

			if ((view.control.GetFlags() & VR2CalculatorDocument.ControlFlags.cfRightLabelBold.mask) != 0) {
				rightLabel.setTypeface(Typeface.DEFAULT_BOLD);
			}

			if ((view.control.GetFlags() & VR2CalculatorDocument.ControlFlags.cfRightLabelAlignRight.mask) != 0) {
				rightLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			}

			rightLabel.setTextSize(view.textSize);
			listener.addConntrollerView(rightLabel, null);
		}

		// Layout runs right away, so the cursor must already be at this control's position when
		// the constructor is called.
		layoutWithViewController(activity, listener);
	}

	/**
	 * Measures a throwaway text view wrapped to at most the given width, with unlimited height.
	 * The result is the height the text needs.
	 */
	public static int getHeight(Context context, String str, int textSize,
			int width) {
		FMSTextView tv = new FMSTextView(context);
		tv.setText(str);
		tv.setTextSize(textSize);
		int widthSpec = View.MeasureSpec.makeMeasureSpec(width,
				View.MeasureSpec.AT_MOST);

		int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);

		tv.measure(widthSpec, heightSpec);

		return tv.getMeasuredHeight();
	}

	public void layoutWithViewController(Activity activity,
			iCalculatorBuildListener listener) {
		view.layoutWithViewController(activity, listener);
		int containerWidth = view.control.GetWidth()
				* listener.getContainerWidthForControl(null) / 100;
		int height = 0;
		if (null != leftLabel) {

			int leftLabelWidth = view.control.GetLWidth() * containerWidth
					/ 100;
			int maxHeight = getHeight(activity, leftLabel.getText().toString(),
					(int) view.textSize, leftLabelWidth);

			Log.i(FMSApplication.APP_LOG_TAG, "maxHeight: " + maxHeight
					+ "; roqHeight: " + listener.getRowHeight());
			// A label is never shorter than one row, even for short text.
			if (maxHeight < listener.getRowHeight()) {
				maxHeight = listener.getRowHeight();
			}

			leftLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(
					leftLabelWidth - listener.getBorder(), maxHeight
							- listener.getBorder(), listener.getCursor().x
							- listener.getBorder(), listener.getCursor().y
							+ listener.getBorder()));

			// When both labels exist, height ends up as the right label's value because that block
			// runs last.
			height = maxHeight;
		}

		if (null != rightLabel) {

			int rightLabelWidth = view.control.GetRWidth() * containerWidth
					/ 100;

			int maxHeight = getHeight(activity, rightLabel.getText().toString(),
					(int) view.textSize, rightLabelWidth);

			Log.i(FMSApplication.APP_LOG_TAG, "maxHeight: " + maxHeight
					+ "; roqHeight: " + listener.getRowHeight());
			if (maxHeight < listener.getRowHeight()) {
				maxHeight = listener.getRowHeight();
			}

			// The right label is aligned to the right edge of the control: cursor x plus container
			// width minus the label width.
			rightLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(
					rightLabelWidth - listener.getBorder(), maxHeight
							- listener.getBorder(), listener.getCursor().x
							+ containerWidth - rightLabelWidth
							- listener.getBorder(), listener.getCursor().y
							+ listener.getBorder()));

			height = maxHeight;

		}

		Log.e(FMSApplication.APP_LOG_TAG, "LinesCount: " + view.control.GetType() + "; " + view.control.GetLLabel() + " f: " + view.control.GetHeight());
		// For a line break, the height passed on is the control's rows times row height. If the
		// line so far was taller, the recorded line count and height are used instead and that
		// record is cleared.
		if ((view.control.GetFlags() & VR2CalculatorDocument.ControlFlags.cfNewLine.mask) != 0) {
			int countLines = view.control.GetHeight();
			int tempHeight = listener.getRowHeight() * view.control.GetHeight();
			if (listener.getCurrenttLineHeight() > tempHeight) {
				tempHeight = listener.getCurrenttLineHeight();
				countLines = listener.getCurrentLineCount();
				listener.setCurrentLinesCount(0);
				listener.setCurrentLinesHeight(0);
			}

			Log.e(FMSApplication.APP_LOG_TAG, "LinesCount: " + view.control.GetType() + "; " + view.control.GetLLabel() + " f:"
					+ view.control.GetHeight());
			listener.handleNewline(countLines, tempHeight);

			// For a multi-row checkbox, the cursor y moves back by its rows times row height. It
			// then moves forward by the label height plus two borders instead.
			if (view.control instanceof VR2CalculatorDocument.Checkbox
					&& view.control.GetHeight() > 1) {
				listener.getCursor().y -= view.control.GetHeight()
						* listener.getRowHeight();
				listener.getCursor().y += height + listener.getBorder() * 2;
			}
		} else {
			// Without a line break, the cursor moves right by the full container width. The line's
			// row count and height are recorded, using measured value text for a label box and
			// rows times row height less two borders for the rest.
			listener.getCursor().x += containerWidth;
			listener.setCurrentLinesCount(view.control.GetHeight());
			if (view.control instanceof VR2CalculatorDocument.Labelbox) {
				listener.setCurrentLinesHeight(getHeight(activity,
						((VR2CalculatorDocument.Labelbox) view.control)
								.GetValue(), (int) view.textSize,
						containerWidth));
			} else {
				listener.setCurrentLinesHeight(listener.getRowHeight()
						* view.control.GetHeight() - listener.getBorder() * 2);
			}
		}

	}

	/**
	 * Labels and the wrapped view move by the same offset. Any label left null is skipped.
	 */
	public void moveBy(int x, int y) {
		if (leftLabel != null) {
			AbsoluteLayout.LayoutParams fmLayoutParams = (AbsoluteLayout.LayoutParams) leftLabel
					.getLayoutParams();
			fmLayoutParams.x += x;
			fmLayoutParams.y += y;
		}

		if (rightLabel != null) {

			AbsoluteLayout.LayoutParams fmLayoutParams = (AbsoluteLayout.LayoutParams) rightLabel
					.getLayoutParams();
			fmLayoutParams.x += x;
			fmLayoutParams.y += y;
		}
		view.moveBy(x, y);
	}
}
