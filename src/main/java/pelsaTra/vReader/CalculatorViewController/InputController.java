package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;

import java.util.Vector;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

/**
 * A control the user enters a value in; the outputs that read it are told of each change.
 */
public abstract class InputController extends AbstractController {
	public boolean valid_;
	private Vector<OutputListener> observers = new Vector<OutputListener>();

	public InputController(Activity activity, VR2CalculatorDocument.Control control, iCalculatorBuildListener listener) {
		super(activity, control);
		isInput = true;
	}

	public void addObserver(OutputListener observer) {
		if (!observers.contains(observer))
			observers.add(observer);
	}

	public void notifyObservers() {
		for (OutputListener observer : observers)
			observer.subjectChanged();
	}
}
