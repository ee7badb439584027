/*
 * Wraps an inflated button view that holds a text label and registers it with the build listener
 * when it is constructed. layoutWithViewController later places the button in absolute
 * coordinates, using the listener's cursor, container width and row height. moveBy shifts the
 * button after it has been placed.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.zalnolin.fmslib.ui.FMSTextView;

import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

/**
 * A button showing a text (a list box's selected item) between the control's labels.
 */
public class CalculatorButtonView extends AbstractView {
	public View but;
	private FMSTextView text;

	public CalculatorButtonView(Activity activity, VR2CalculatorDocument.Control ctrl, iCalculatorBuildListener listener) {
		super(activity, ctrl);
		but = activity.getLayoutInflater().inflate(R.layout.vreader_btn_view, null);
		text = (FMSTextView) but.findViewById(R.id.vreader_tv);
		text.setTextSize(textSize);
		listener.addConntrollerView(but, ctrl);
	}

	public void layoutWithViewController(Activity activity, iCalculatorBuildListener listener) {
		// The widths are integer percentages. For example, GetWidth 50 of 600 gives 300, LWidth 20
		// gives 60 and RWidth 10 gives 30, so the button is 210 wide at cursor x plus 60.
		int containerWidth = control.GetWidth() * listener.getContainerWidthForControl(control) / 100;
		int leftWidth = control.GetLWidth() * containerWidth / 100;
		int rightWidth = control.GetRWidth() * containerWidth / 100;
		but.setLayoutParams(new AbsoluteLayout.LayoutParams(containerWidth - (leftWidth + rightWidth),
				listener.getRowHeight() * control.GetHeight() - listener.getBorder(), listener.getCursor().x + leftWidth,
				listener.getCursor().y + listener.getBorder()));
		// The cursor moves only by the border; advancing past the control's width is left to the
		// listener.
		listener.getCursor().x += listener.getBorder();
	}

	public void moveBy(int x, int y) {
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) but.getLayoutParams();
		// These lines edit the existing params object in place.
		params.x += x;
		params.y += y;
	}

	public void setText(String value) {
		text.setText(value);
	}

	public void setTextColor(int color) {
		text.setTextColor(color);
	}
}
