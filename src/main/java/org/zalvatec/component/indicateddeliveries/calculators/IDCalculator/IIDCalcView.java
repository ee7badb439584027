/*
 * Declares the view operations callers use: switching input mode, re-evaluating buttons from
 * filled inputs, rebuilding the checked-conditions list, and reading the mode.
 */
package org.zalvatec.component.indicateddeliveries.calculators.IDCalculator;

import android.content.Context;

import org.zalvatec.component.indicateddeliveries.calculators.ICalcView;

public interface IIDCalcView extends ICalcView {

	void updateUiAccordingMode(final Integer type, Context ctx);
	void updateUiForFilledData(Context ctx);
	void updateConditionsList(Context ctx);
	int getCurrentMode();
}
