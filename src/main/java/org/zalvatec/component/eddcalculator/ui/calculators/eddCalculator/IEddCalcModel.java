/*
 * Adds to the calculator model a stream of integer codes from type-button clicks.
 */
package org.zalvatec.component.eddcalculator.ui.calculators.eddCalculator;

import org.zalvatec.component.eddcalculator.ui.calculators.ICalcModel;

import rx.Observable;

public interface IEddCalcModel extends ICalcModel {
    Observable<Integer> typeButtonClicked();
}
