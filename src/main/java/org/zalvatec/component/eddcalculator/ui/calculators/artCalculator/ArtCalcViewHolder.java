/*
 * Looks up the two input fields of this screen on top of the shared result box and sets the
 * formatter on the date field.
 */
package org.zalvatec.component.eddcalculator.ui.calculators.artCalculator;

import android.view.View;

import org.zalvatec.component.eddcalculator.R;
import org.zalvatec.component.eddcalculator.controls.CustomNumberPickerTextView;
import org.zalvatec.component.eddcalculator.controls.CustomPickerTextView;
import org.zalvatec.component.eddcalculator.ui.calculators.Holder;
import org.zalvatec.component.eddcalculator.utils.UIUtility;

public class ArtCalcViewHolder extends Holder {

    public CustomPickerTextView ambryoDate;
    public CustomNumberPickerTextView ambryoAge;
    public ArtCalcViewHolder(View rootView) {
        super(rootView);


        // The casts assume the layout holds these view types under these ids; any other type
        // throws ClassCastException when the holder is built.
        ambryoDate = (CustomPickerTextView) rootView.findViewById(R.id.ambryo_date);
        ambryoAge = (CustomNumberPickerTextView) rootView.findViewById(R.id.ambryo_age);

        // ArtCalcModelImpl parses the date text with this same formatter, so the text it reads
        // must match this format.
        ambryoDate.setFormatter(UIUtility.getDateFormatterWithMonthLetters());



    }
}
