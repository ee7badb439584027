/*
 * Presenter for the gestational calculator. It builds on the shared calculator presenter and, once
 * the base onCreate has run, tells the view to show the mode given to its constructor.
 */
package org.zalvatec.component.eddcalculator.ui.calculators.gestCalculator;

import android.app.Activity;
import android.os.Bundle;

import org.zalvatec.component.eddcalculator.ui.calculators.CalcPresenterImpl;
import org.zalvatec.component.eddcalculator.ui.calculators.ICalcPresenter;

public class GestCalcPresenterImpl extends CalcPresenterImpl implements ICalcPresenter {

    private int mode;

     private final IGestCalcModel model;

    public GestCalcPresenterImpl(IGestCalcModel model, IGestCalcView view, int mode) {
        super(model, view);
        this.model = model;
        this.view = view;
        this.mode = mode;
    }

    /**
     * The cast holds because the constructor accepts only an IGestCalcView.
     */
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);

        ((IGestCalcView)view).updateUiAccordingMode(mode);
    }

    public void onDestroy() {
        super.onDestroy();
    }
}
