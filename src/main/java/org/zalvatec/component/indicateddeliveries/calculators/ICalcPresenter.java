/*
 * Lifecycle hooks that a calculator presenter receives from its hosting activity.
 */
package org.zalvatec.component.indicateddeliveries.calculators;

import android.app.Activity;
import android.os.Bundle;

public interface ICalcPresenter {

    void onCreate(Activity activity, Bundle savedInstanceState);

    void onResume(Activity activity);

    void onDestroy();
}
