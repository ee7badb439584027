/*
 * View contract for showing a result and clearing the inputs.
 */
package org.zalvatec.component.indicateddeliveries.calculators;

import android.content.Context;

public interface ICalcView {
    void showDueDate(ResultItem date);

    void resetView(Context context);
}
