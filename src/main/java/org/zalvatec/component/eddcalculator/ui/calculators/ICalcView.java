/*
 * Receives a finished ResultItem for display; CalcPresenterImpl calls it on the main thread.
 */
package org.zalvatec.component.eddcalculator.ui.calculators;

import org.zalvatec.component.eddcalculator.ui.resultbox.ResultItem;

public interface ICalcView {
    void showDueDate(ResultItem dueDate);
}
