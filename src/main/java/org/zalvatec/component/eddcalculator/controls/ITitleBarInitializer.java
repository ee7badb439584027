/*
 * Declares a single method for setting up the title-bar buttons.
 */
package org.zalvatec.component.eddcalculator.controls;

public interface ITitleBarInitializer {

    public void initTitleBarButtonsSet();

}
