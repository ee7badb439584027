/*
 * Binds a calculator checkbox control to a boolean value, updating value_ and notifying observers
 * whenever the box is toggled.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;
import android.widget.CompoundButton;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

public class CheckboxController extends BooleanController {
	private CalculatorCheckboxView content;

	public CheckboxController(Activity activity,
			final VR2CalculatorDocument.Control ctrl,
			iCalculatorBuildListener listener) {
		super(activity, ctrl, listener);
		content = new CalculatorCheckboxView(activity, ctrl, listener);
		view = new ControlView(activity, content, listener);
		// Marked valid from the start because a checkbox always holds a true or false value.
		valid_ = true;
		((CalculatorCheckboxView) view.view).check
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Every toggle, including programmatic ones, stores the new state before
						// observers are told.
						value_ = isChecked;
                        notifyObservers();
					}
				});
	}

	/**
	 * If the box was checked, unchecking it fires the change listener, so value_ and the observers
	 * follow.
	 */
	public void setDefaultValue() {
		content.check.setChecked(false);
	}
}
