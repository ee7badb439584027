/*
 * Adds to the calculator view a switch between its layouts by mode.
 */
package org.zalvatec.component.eddcalculator.ui.calculators.gestCalculator;

import org.zalvatec.component.eddcalculator.ui.calculators.ICalcView;

public interface IGestCalcView extends ICalcView {
    void updateUiAccordingMode(Integer type);
}
