/*
 * Binds the gestational calculator's widgets from an inflated layout: the due date, the week and
 * day pickers for weeks mode, and the date picker and layouts for age mode. The constructor sets
 * current from the mode it receives, so WEEKS is only a default before that point. It also gives
 * the age date picker a month-letter formatter and sets the result box hint. The model later
 * rewrites current when a target button is clicked.
 */
package org.zalvatec.component.eddcalculator.ui.calculators.gestCalculator;

import android.view.View;
import android.widget.LinearLayout;

import com.zalnolin.fmslib.ui.FMSTextView;

import org.zalvatec.absmodel.ui.control.CustomCorneredLayout;
import org.zalvatec.component.eddcalculator.R;
import org.zalvatec.component.eddcalculator.controls.CustomNumberPickerTextView;
import org.zalvatec.component.eddcalculator.controls.CustomPickerTextView;
import org.zalvatec.component.eddcalculator.ui.calculators.Holder;
import org.zalvatec.component.eddcalculator.utils.UIUtility;

public class GestCalcViewHolder extends Holder {

    public CustomPickerTextView eddDate;
    LinearLayout targetLayoutWeeks;
    LinearLayout targetLayoutAge;

    CustomCorneredLayout targetWeeks;
    CustomCorneredLayout targetAge;

    CustomNumberPickerTextView weeks;
    CustomNumberPickerTextView days;
    CustomPickerTextView gestDate;

     FMSTextView textIntro;

    /**
     * Mode codes stored in current and compared by the model and the view.
     */
    public static final int WEEKS = 0;
    public static final int AGE = 1;

    int current = WEEKS;

    public GestCalcViewHolder(View v, int mode) {
        super(v);

        current = mode;

        eddDate = (CustomPickerTextView) v.findViewById(R.id.select_date);
        targetLayoutWeeks = (LinearLayout) v.findViewById(R.id.target_layout);
        weeks = (CustomNumberPickerTextView) v.findViewById(R.id.gest_weeks);
        days = (CustomNumberPickerTextView) v.findViewById(R.id.gest_days);

        targetLayoutAge = (LinearLayout) v.findViewById(R.id.gest_age_layout);
        gestDate = (CustomPickerTextView) v.findViewById(R.id.gest_age_date);
        gestDate.setFormatter(UIUtility.getDateFormatterWithMonthLetters());

        resultBox.setHintMessageForResultsBox(eddDate.getContext().getString(R.string.gest_target_hint));

        textIntro = (FMSTextView)v.findViewById(R.id.text_intro);
    }
}
