/*
 * Adds to the calculator model a stream of target-mode codes from button clicks.
 */
package org.zalvatec.component.eddcalculator.ui.calculators.gestCalculator;

import org.zalvatec.component.eddcalculator.ui.calculators.ICalcModel;

import rx.Observable;

public interface IGestCalcModel extends ICalcModel {
    Observable<Integer> targetButtonClicked();
}
