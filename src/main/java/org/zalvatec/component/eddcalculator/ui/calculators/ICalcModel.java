/*
 * Contract a presenter uses to learn of input changes and to get a due-date calculation as an
 * Observable.
 */
package org.zalvatec.component.eddcalculator.ui.calculators;

import org.zalvatec.component.eddcalculator.ui.resultbox.ResultItem;

import rx.Observable;

public interface ICalcModel {

    Observable<Void> smthInputChanged();

    Observable<Void> otherInputChanged();

    Observable<ResultItem> calculateDueDate();

}
