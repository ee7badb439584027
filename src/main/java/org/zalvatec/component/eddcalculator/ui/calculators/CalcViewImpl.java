/*
 * Shows a calculated ResultItem by logging its date and passing it to the result box kept in the
 * shared Holder.
 */
package org.zalvatec.component.eddcalculator.ui.calculators;

import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;

import org.zalvatec.component.eddcalculator.ui.resultbox.ResultItem;

public class CalcViewImpl implements ICalcView {

    protected final Holder viewHolder;

    public CalcViewImpl(Holder holder) {
        viewHolder = holder;
    }

    @Override
    public void showDueDate(ResultItem resultData) {
        // getResultDate is null when the model computed no date, for example with blank inputs;
        // the item is passed to the result box in either case.
        if (resultData.getResultDate() != null) {
            Log.v(FMSApplication.APP_LOG_TAG,"CalcViewImpl: showDueDate =" + resultData.getResultDate().toGMTString());

        } else {
            Log.v(FMSApplication.APP_LOG_TAG,"CalcViewImpl: data null =");
        }


        viewHolder.resultBox.setResults(resultData);
    }
}
