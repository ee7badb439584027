/*
 * Base view holder that builds the CalculatorResultBox from the screen's root view;
 * calculator-specific holders extend it with their input fields.
 */
package org.zalvatec.component.eddcalculator.ui.calculators;

import android.view.View;

import org.zalvatec.component.eddcalculator.ui.resultbox.CalculatorResultBox;

public class Holder {

    public CalculatorResultBox resultBox;

    public Holder(View rootView) {
        resultBox = new CalculatorResultBox(rootView);

    }
}
