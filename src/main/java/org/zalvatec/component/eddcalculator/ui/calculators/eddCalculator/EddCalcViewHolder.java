/*
 * Binds the due-date calculator's widgets from an inflated layout and shows calculation results in
 * the result box inherited from Holder. The constructor looks up the widgets by ID: the
 * last-menstrual-period date, the ultrasound dates, the type selectors and their layouts, the week
 * and day pickers and the intro texts. It then enables both type selectors. The ultrasound input
 * in use is tracked in current, which starts as NONE. showResult logs the result date and hands
 * the item to the result box only when the item carries a message.
 */
package org.zalvatec.component.eddcalculator.ui.calculators.eddCalculator;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSTextView;

import org.zalvatec.absmodel.ui.control.CustomCorneredLayout;
import org.zalvatec.component.eddcalculator.R;
import org.zalvatec.component.eddcalculator.controls.CustomNumberPickerTextView;
import org.zalvatec.component.eddcalculator.controls.CustomPickerTextView;
import org.zalvatec.component.eddcalculator.ui.calculators.Holder;
import org.zalvatec.component.eddcalculator.ui.resultbox.ResultItem;

public class EddCalcViewHolder extends Holder {

    public CustomPickerTextView lmpEdd;
    public CustomPickerTextView ultrasoundPerformedDate;
    public CustomPickerTextView ultraEdd;

    // none, edd, ega
    public static final int NONE = -1;
    public static final int EDD = 0;
    public static final int EGA = 1;
    /**
     * Selected ultrasound input: NONE until a type is chosen, then EDD or EGA; it is
     * package-private, so classes in this package can read and set it.
     */
    int current = NONE;

    CustomCorneredLayout ultraTypeEDD;
    CustomCorneredLayout ultraTypeEGA;

    LinearLayout typeLayoutEDD;
    LinearLayout typeLayoutEGA;

    CustomNumberPickerTextView ultraWeeks;
    CustomNumberPickerTextView ultraDays;

    FMSTextView eddIntro;
    FMSTextView eddChooseTypeText;


    public EddCalcViewHolder(View v) {
        super(v);
        lmpEdd = (CustomPickerTextView) v.findViewById(R.id.date_lmp);

        ultrasoundPerformedDate = (CustomPickerTextView) v.findViewById(R.id.date_ultrasound_perf);
        ultraEdd = (CustomPickerTextView) v.findViewById(R.id.date_ultrasound_res);

        ultraTypeEDD = (CustomCorneredLayout) v.findViewById(R.id.edd_calc_ultra_type_edd);
        ultraTypeEGA = (CustomCorneredLayout) v.findViewById(R.id.edd_calc_ultra_type_ega);

        typeLayoutEDD = (LinearLayout) v.findViewById(R.id.edd_calc_layout_type_edd);
        typeLayoutEGA = (LinearLayout) v.findViewById(R.id.edd_calc_layout_type_ega);

        ultraWeeks = (CustomNumberPickerTextView) v.findViewById(R.id.ultra_weeks);
        ultraDays = (CustomNumberPickerTextView) v.findViewById(R.id.ultra_days);

        eddIntro = (FMSTextView) v.findViewById(R.id.edd_calc_intro);
        eddChooseTypeText = (FMSTextView) v.findViewById(R.id.edd_calc_choose_type_text);

        // Both type selectors start enabled, whatever current holds.
        ultraTypeEDD.setEnabled(true);
        ultraTypeEGA.setEnabled(true);
    }

    public void showResult(ResultItem item) {
        if (item.getResultDate() != null) {
            Log.v(FMSApplication.APP_LOG_TAG, "EddCalcViewHolder: showDueDate ="+ item.getResultDate().toGMTString());
        }
        else {
            Log.v(FMSApplication.APP_LOG_TAG, "EddCalcViewHolder: data null =");
        }

        // An empty message clears the box by passing null rather than showing an item with nothing
        // in it; the message must not be null here, since isEmpty is called on it directly.
        if (!item.getResultMsg().isEmpty()) {
            resultBox.setResults(item);
        }
        else {
            resultBox.setResults(null);
        }
    }

}
