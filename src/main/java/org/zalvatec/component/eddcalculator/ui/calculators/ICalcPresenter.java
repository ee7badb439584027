/*
 * Lifecycle contract: onCreate sets up the presenter's work and onDestroy tears it down.
 */
package org.zalvatec.component.eddcalculator.ui.calculators;

import android.app.Activity;
import android.os.Bundle;

public interface ICalcPresenter {

    void onCreate(Activity activity, Bundle savedInstanceState);
    void onDestroy();


}
