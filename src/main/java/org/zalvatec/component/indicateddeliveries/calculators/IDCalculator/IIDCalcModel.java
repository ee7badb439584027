/*
 * Exposes type-button clicks as Integer events and add-conditions clicks as Void events through Rx
 * observables.
 */
package org.zalvatec.component.indicateddeliveries.calculators.IDCalculator;

import org.zalvatec.component.indicateddeliveries.calculators.ICalcModel;

import rx.Observable;

public interface IIDCalcModel extends ICalcModel {

	Observable<Integer> typeButtonClicked();
	Observable<Void> clickAddConditions();
}
