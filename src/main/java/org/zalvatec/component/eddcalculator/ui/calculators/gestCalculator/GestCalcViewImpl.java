/*
 * Switches the gestational calculator screen between weeks mode and age mode. It shows one input
 * layout, hides the other, clears the result message and sets the matching hint and intro text.
 */
package org.zalvatec.component.eddcalculator.ui.calculators.gestCalculator;

import android.view.View;

import org.zalvatec.component.eddcalculator.R;
import org.zalvatec.component.eddcalculator.ui.calculators.CalcViewImpl;
import org.zalvatec.component.eddcalculator.ui.calculators.Holder;

public class GestCalcViewImpl extends CalcViewImpl implements IGestCalcView {


    public GestCalcViewImpl(Holder holder) {
        super(holder);
    }

    /*** update ui according mode, weeks = 0 or age = 1 */
    public void updateUiAccordingMode(Integer mode) {
        // The mode is taken from the holder's current field, not from the argument.
        GestCalcViewHolder holder = (GestCalcViewHolder) viewHolder;
        if (holder.current == GestCalcViewHolder.WEEKS) {
            holder.targetLayoutAge.setVisibility(View.GONE);
            holder.targetLayoutWeeks.setVisibility(View.VISIBLE);
            holder.resultBox.setResultMessage("");
            holder.resultBox.setHint(holder.eddDate.getContext().getString(R.string.gest_target_hint));

            holder.textIntro.setText(holder.eddDate.getContext().getString(R.string.gest_weeks_intro));
        } else {
            holder.targetLayoutAge.setVisibility(View.VISIBLE);
            holder.targetLayoutWeeks.setVisibility(View.GONE);
            holder.resultBox.setResultMessage("");
            holder.resultBox.setHint(holder.eddDate.getContext().getString(R.string.gest_age_hint));

            // Changing the date text fires its text-change stream, which the model merges into its
            // input-changed signal.
            holder.gestDate.setText(holder.gestDate.getText() +" ");

            holder.textIntro.setText(holder.eddDate.getContext().getString(R.string.gest_age_intro));
        }
    }

}
