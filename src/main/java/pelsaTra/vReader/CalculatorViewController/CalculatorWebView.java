/*
 * Wraps a web view inside a calculator output control that grows to fit its rendered content.
 * After each draw, it compares content height times scale with the last recorded height. When the
 * content is taller, it enlarges its own layout and moves every control listed after its own
 * output controller down by the same amount. heighttmp carries the recorded height between draws
 * and is reset by size changes.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.widget.AbsoluteLayout;

import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.ui.FMSWebView;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

public class CalculatorWebView extends AbstractView {
	public resizedWebView view;
	/**
	 * Kept so onDraw can walk the page's controls when the view grows.
	 */
	private iCalculatorBuildListener listener;

	public CalculatorWebView(Activity activity,
			final VR2CalculatorDocument.Control ctrl,
			iCalculatorBuildListener listener) {
		super(activity, ctrl);
		this.listener = listener;
		view = new resizedWebView(activity);
		view.setBackgroundColor(android.graphics.Color.WHITE);
		view.setFocusable(false);
		listener.addConntrollerView(view, ctrl);
	}

	/**
	 * Records the current measured height as the baseline for the growth check in onDraw.
	 */
	public void setMyHeight() {
		view.heighttmp = view.getHeight();
	}

	public void layoutWithViewController(Activity activity,
			iCalculatorBuildListener listener) {
		int containerWidth = control.GetWidth()
				* listener.getContainerWidthForControl(control) / 100;
		int leftWidth = control.GetLWidth() * containerWidth / 100;
		int rightWidth = control.GetRWidth() * containerWidth / 100;
		int top = listener.getCursor().y + listener.getBorder();

		// On non-phone devices the top ignores the cursor's y and sits just one border below the
		// container top.
		if (!ApplicationPDB.getInstance().isPohone()) {
			top = listener.getBorder();
		}

		// Full parent width. The height is the rows times row height, less a border at top and
		// bottom.
		view.setLayoutParams(new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.MATCH_PARENT, listener.getRowHeight()
						* control.GetHeight() - listener.getBorder() * 2,
				listener.getCursor().x + leftWidth + listener.getBorder(), top));
	}

	public void moveBy(int x, int y) {
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view
				.getLayoutParams();
		params.x += x;
		params.y += y;
	}

	/**
	 * setLayoutParams is called again so the size change triggers a new layout.
	 */
	public void resizeBy(int x, int y) {
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view
				.getLayoutParams();
		params.width += x;
		params.height += y;
		view.setLayoutParams(params);
	}

	public class resizedWebView extends FMSWebView {
		public int heighttmp;

		public resizedWebView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// Example: content height 500 at scale 1.5 renders 750 px. With heighttmp at 600,
			// dheight is 150, so the view grows by 150 and later controls move down 150.
			int dheight = (int) (view.getContentHeight() * view.getScale()
					- heighttmp);
			if (dheight > 0) {

				heighttmp += dheight;
				CalculatorWebView.this.resizeBy(0, dheight);
				// controls placed after this web view are shifted down by the growth
				boolean foundSelf = false;
				// Controls before this view's own output controller are left in place. Only page 0
				// is searched.
				for (int i = 0; i < listener.controlCount(); i++) {
					if (foundSelf) {
						listener.controlAtIndexOnPage(i, 0).moveBy(0, dheight);
					} else {
						if (listener.controlAtIndexOnPage(i, 0).isOutput) {
							final OutputController controller = (OutputController) listener
									.controlAtIndexOnPage(i, 0);
							if (controller.view.view == CalculatorWebView.this) {
								foundSelf = true;
							}
						}
					}
				}
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int ow, int oh) {
			super.onSizeChanged(w, h, ow, oh);
			// A real size change resets the baseline, so the next draw compares against the new
			// height.
			heighttmp = h;
		}
	}
}
