/*
 * Wraps NumberPicker, whose values 0..count-1 index the adapter's texts. Changes are forwarded to
 * every added OnWheelChangedListener.
 */
package org.zalvatec.absmodel.ui.control.wheelControl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import org.zalvatec.absmodel.ui.control.wheelControl.adapters.NumericWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinning wheel of the adapter's items. Items are addressed by their index (0 is the first).
 */
public class WheelView extends NumberPicker {

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Keeps focus off the picker's child views, so its text field cannot be focused for
		// typing.
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		setOnValueChangedListener(new OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				for (OnWheelChangedListener listener : changingListeners) {
					// Listeners receive item indices, not the numbers shown on the wheel.
					listener.onChanged(WheelView.this, oldVal, newVal);
				}
			}
		});
	}

	public void setViewAdapter(NumericWheelAdapter adapter) {
		String[] items = new String[adapter.getItemsCount()];
		for (int i = 0; i < items.length; i++) {
			items[i] = adapter.getItemText(i);
		}
		// The old texts are cleared first so that widening the range never runs past a shorter
		// array of previous texts.
		setDisplayedValues(null);
		setMinValue(0);
		// E.g. an adapter for 1..12 gives 12 items, so the indices run from 0 to 11.
		setMaxValue(items.length - 1);
		setDisplayedValues(items);
	}

	/** Shows the item at the index, kept within the items. */
	public void setCurrentItem(int index) {
		// Out-of-range indices are clamped; with 12 items, 20 shows index 11 and -3 shows index 0.
		setValue(Math.max(getMinValue(), Math.min(index, getMaxValue())));
	}

	public int getCurrentItem() {
		return getValue();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}
}
