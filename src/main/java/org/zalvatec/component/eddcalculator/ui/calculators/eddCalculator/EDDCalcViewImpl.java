/*
 * Adds mode switching to the shared view: besides showing results, it toggles which ultrasound
 * input section is visible and which type button is enabled. The branch is chosen by the holder's
 * current field, which EddCalcModelImpl sets on button clicks, and not by the mode argument.
 */
package org.zalvatec.component.eddcalculator.ui.calculators.eddCalculator;

import android.view.View;

import org.zalvatec.component.eddcalculator.R;
import org.zalvatec.component.eddcalculator.ui.calculators.CalcViewImpl;
import org.zalvatec.component.eddcalculator.ui.calculators.Holder;

public class EDDCalcViewImpl extends CalcViewImpl implements IEddCalcView  {
    public EDDCalcViewImpl(Holder holder) {
        super(holder);
    }

    @Override
    public void updateUiAccordingMode(Integer mode) {
        // The cast requires the constructor to have received an EddCalcViewHolder.
        EddCalcViewHolder viewHolderEdd =(EddCalcViewHolder) viewHolder;

        // 0: ultrasound due date entered, 1: ultrasound gestational age entered
        if (viewHolderEdd.current == 0) {
            // Mode 0 disables the button of the active type, shows the due-date section and hides
            // the weeks-and-days section.
            viewHolderEdd.ultraTypeEDD.setEnable(false);
            viewHolderEdd.ultraTypeEGA.setEnable(true);
            viewHolderEdd.typeLayoutEDD.setVisibility(View.VISIBLE);
            viewHolderEdd.typeLayoutEGA.setVisibility(View.GONE);
            viewHolderEdd.eddIntro.setText(viewHolderEdd.lmpEdd
                    .getContext().getString(R.string.edd_calc_intro));
            // Clearing the weeks and days fields changes their text, which their text streams
            // report, so a recalculation follows.
            viewHolderEdd.ultraWeeks.setText("");
            viewHolderEdd.ultraDays.setText("");
        } else if (viewHolderEdd.current == 1) {
            // Mode 1 is the mirror case: the due-date section is hidden and its field cleared, and
            // the weeks-and-days section is shown.
            viewHolderEdd.ultraTypeEDD.setEnable(true);
            viewHolderEdd.ultraTypeEGA.setEnable(false);

            viewHolderEdd.typeLayoutEDD.setVisibility(View.GONE);
            viewHolderEdd.typeLayoutEGA.setVisibility(View.VISIBLE);
            viewHolderEdd.eddIntro
                    .setText(viewHolderEdd.lmpEdd
                            .getContext().getString(R.string.edd_calc_intro));
            viewHolderEdd.ultraEdd.setText("");
            viewHolderEdd.ultraEdd.setRightCompoundDrawablesVisible();

        } else {

            // Any value of current other than 0 or 1 enables both buttons, hides both sections and
            // shows the intro text for no type.
            viewHolderEdd.ultraTypeEDD.setEnable(true);
            viewHolderEdd.ultraTypeEGA.setEnable(true);
            viewHolderEdd.typeLayoutEDD.setVisibility(View.GONE);
            viewHolderEdd.typeLayoutEGA.setVisibility(View.GONE);
            viewHolderEdd.eddIntro
                    .setText(viewHolderEdd.lmpEdd
                            .getContext().getString(R.string.edd_calc_intro_none_type));

        }
    }

}
