/*
 * Looks up and holds the calculator screen's widgets and the current input mode, which the model
 * reads and writes directly through package-private fields. The constructor requires the layout to
 * contain each looked-up ID with the matching widget type. It leaves calculate disabled while the
 * type buttons and reset are enabled.
 */
package org.zalvatec.component.indicateddeliveries.calculators.IDCalculator;

import android.view.View;
import android.widget.LinearLayout;

import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSTextView;

import org.zalvatec.absmodel.ui.control.CustomCorneredLayout;
import org.zalvatec.component.indicateddeliveries.R;
import org.zalvatec.component.indicateddeliveries.calculators.Holder;
import org.zalvatec.component.indicateddeliveries.calculators.ResultItem;
import org.zalvatec.component.indicateddeliveries.controls.CustomNumberPickerTextView;
import org.zalvatec.component.indicateddeliveries.controls.CustomPickerTextView;

public class IDCalcViewHolder extends Holder {

    /**
     * Mode values for current: EDD means a due date is entered, EGA means weeks and days of
     * gestational age are entered, and NONE means no type is chosen yet.
     */
    public static final int EDD = 0;
    public static final int EGA = 1;
    public static final int NONE = -1;

    public CustomPickerTextView ultraEdd;

    public CustomPickerTextView lmpEdd;
    public CustomPickerTextView ultrasoundPerformedDate;

    FMSTextView eddIntro;

    CustomCorneredLayout ultraTypeEDD;
    CustomCorneredLayout ultraTypeEGA;

    LinearLayout typeLayoutEDD;
    LinearLayout typeLayoutEGA;
    LinearLayout typeLayoutNone;
    CustomNumberPickerTextView ultraWeeks;
    CustomNumberPickerTextView ultraDays;
    FMSTextView eddChooseTypeText;
    FMSButton btnCalculate;
    FMSButton btnReset;
    FMSButton btnAddConditions;
    LinearLayout checkedConditions;

    /**
     * Starts as NONE, so calculate returns an empty item until a type button sets the mode.
     */
    int current = NONE;


    public IDCalcViewHolder(View view) {
        super(view);
        // findViewById returns null for an ID missing from the layout; for the type buttons and
        // the three buttons, that fails in the setEnabled calls below.
        ultraEdd = (CustomPickerTextView) view.findViewById(R.id.id_date_ultrasound_res);

        ultraTypeEDD = (CustomCorneredLayout) view.findViewById(R.id.id_ultra_type_edd);
        ultraTypeEGA = (CustomCorneredLayout) view.findViewById(R.id.id_ultra_type_ega);

        typeLayoutEDD = (LinearLayout) view.findViewById(R.id.id_layout_type_edd);
        typeLayoutEGA = (LinearLayout) view.findViewById(R.id.id_layout_type_ega);
        typeLayoutNone = (LinearLayout) view.findViewById(R.id.id_layout_type_placeholder);


        ultraWeeks = (CustomNumberPickerTextView) view.findViewById(R.id.ultra_weeks);
        ultraDays = (CustomNumberPickerTextView) view.findViewById(R.id.ultra_days);

        typeLayoutEGA = (LinearLayout) view.findViewById(R.id.id_layout_type_ega);
        eddChooseTypeText = (FMSTextView) view.findViewById(R.id.id_choose_type_text);
        btnCalculate = (FMSButton) view.findViewById(R.id.id_calculate);
        btnReset = (FMSButton) view.findViewById(R.id.id_reset);
        btnAddConditions = (FMSButton) view.findViewById(R.id.id_add_conditions);
        checkedConditions = (LinearLayout) view.findViewById(R.id.selectedConditionsList);

        ultraTypeEDD.setEnabled(true);
        ultraTypeEGA.setEnabled(true);

        // Calculate starts disabled, and nothing in this class enables it.
        btnCalculate.setEnabled(false);
        btnCalculate.setEnabled(false);
        btnReset.setEnabled(true);
    }

    public void showResult(ResultItem item) {


    }
}
