package org.zalvatec.absmodel.ui.control.wheelControl.adapters;

import android.content.Context;

/**
 * The whole numbers min..max as wheel items. Each item is the number in the format (String.format,
 * "%d" when null), followed by the label when one is given.
 */
public class NumericWheelAdapter {

	private final int minValue;
	private final int maxValue;
	private final String format;
	private final String label;

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format, String label) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format != null ? format : "%d";
		this.label = label;
	}

	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	public String getItemText(int index) {
		String text = String.format(format, minValue + index);
		return label != null ? text + " " + label : text;
	}
}
