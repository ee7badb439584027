/*
 * Binds the ultrasound calculator's date picker and its weeks and days number pickers from the
 * inflated view. It also sets the date formatter that the model later parses the date text with.
 */
package org.zalvatec.component.eddcalculator.ui.calculators.ultraCalculator;

import android.view.View;

import org.zalvatec.component.eddcalculator.R;
import org.zalvatec.component.eddcalculator.controls.CustomNumberPickerTextView;
import org.zalvatec.component.eddcalculator.controls.CustomPickerTextView;
import org.zalvatec.component.eddcalculator.ui.calculators.Holder;
import org.zalvatec.component.eddcalculator.utils.UIUtility;

public class UltraCalcViewHolder extends Holder {
	public CustomPickerTextView ultrasoundDate;
	public CustomNumberPickerTextView days;
	public CustomNumberPickerTextView weeks;
	
	public UltraCalcViewHolder(View v) {
		super(v);
		// Each cast assumes the layout holds these custom control types under these ids; another
		// view type under an id throws ClassCastException.
		ultrasoundDate = (CustomPickerTextView) v
				.findViewById(R.id.select_date);
		days = (CustomNumberPickerTextView) v
				.findViewById(R.id.date_ultrasound_days);
		weeks = (CustomNumberPickerTextView) v
				.findViewById(R.id.date_ultrasound_weeks);

		ultrasoundDate.setFormatter(UIUtility
				.getDateFormatterWithMonthLetters());
	}
}
