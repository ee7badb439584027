/*
 * Model contract exposing button clicks and input changes as streams, plus the due-date
 * calculation as a stream.
 */
package org.zalvatec.component.indicateddeliveries.calculators;

import rx.Observable;

public interface ICalcModel {

    Observable<ResultItem> calculateDueDate();

    Observable<Void> clickCalculate();

    Observable<Void> clickReset();

    Observable<Void> smthInputChanged();

    Observable<Void> weeksInputChanged();
}
