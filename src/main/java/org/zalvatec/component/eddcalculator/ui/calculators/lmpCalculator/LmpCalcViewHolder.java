/*
 * Looks up the LMP date picker in the inflated view and gives it the month-letter date formatter.
 */
package org.zalvatec.component.eddcalculator.ui.calculators.lmpCalculator;

import android.view.View;

import org.zalvatec.component.eddcalculator.R;
import org.zalvatec.component.eddcalculator.controls.CustomPickerTextView;
import org.zalvatec.component.eddcalculator.ui.calculators.Holder;
import org.zalvatec.component.eddcalculator.utils.UIUtility;

public class LmpCalcViewHolder extends Holder {
	
	public CustomPickerTextView lmpDate;
	
	public LmpCalcViewHolder(View v) {
		super(v);
		lmpDate= (CustomPickerTextView)v.findViewById(R.id.select_date);
		
		// The model parses this field's text with getFormatter(), so the text must be written with
		// this same formatter.
		lmpDate.setFormatter(UIUtility.getDateFormatterWithMonthLetters());
	}
}
