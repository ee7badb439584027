/*
 * Adds to the calculator view a way to switch its layout by type code.
 */
package org.zalvatec.component.eddcalculator.ui.calculators.eddCalculator;

import org.zalvatec.component.eddcalculator.ui.calculators.ICalcView;

public interface IEddCalcView extends ICalcView {
    void updateUiAccordingMode(Integer type);
}
