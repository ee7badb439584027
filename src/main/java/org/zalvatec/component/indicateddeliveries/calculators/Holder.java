/*
 * Base view-holder type; its constructor takes the root view but stores nothing.
 */
package org.zalvatec.component.indicateddeliveries.calculators;

import android.view.View;

public class Holder {

    public Holder(View view) {
    }
}
