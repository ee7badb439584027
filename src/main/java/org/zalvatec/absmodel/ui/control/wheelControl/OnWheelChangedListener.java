package org.zalvatec.absmodel.ui.control.wheelControl;

/** Told when the item shown by a WheelView changes. */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
