package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;

import java.util.Vector;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

/**
 * A control whose value output boxes read; they observe it and are told when it changes.
 */
public abstract class InputController extends AbstractController {
	public boolean valid_;
	private Vector<OutputListener> observers_ = new Vector<OutputListener>();

	public InputController(Activity activity, VR2CalculatorDocument.Control control, iCalculatorBuildListener listener) {
		super(activity, control);
		isInput = true;
	}

	public void addObserver(OutputListener observer) {
		if (!observers_.contains(observer))
			observers_.add(observer);
	}

	public void notifyObservers() {
		for (OutputListener observer : observers_)
			observer.subjectChanged();
	}
}
