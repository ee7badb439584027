/*
 * Base view that only logs the due date it is given and does nothing on reset.
 */
package org.zalvatec.component.indicateddeliveries.calculators;

import android.content.Context;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;

public class CalcViewImpl implements ICalcView {
    protected final Holder viewHolder;

    public CalcViewImpl(Holder viewHolder) {
        this.viewHolder = viewHolder;
    }

    @Override
    public void showDueDate(ResultItem item) {

        // An empty or unparseable input leaves the result date null, so this branch logs that case
        // instead; the item itself must not be null.
        if (item.getResultDate() != null)
            Log.v(FMSApplication.APP_LOG_TAG,"CalcViewImpl: showDueDate ="+item.getResultDate().toGMTString());
        else
            Log.v(FMSApplication.APP_LOG_TAG,"CalcViewImpl: data null =");
    }

    @Override
    public void resetView(Context context) {

    }
}
