package org.zalvatec.component.indicateddeliveries.controls;

/**
 * Contract for setting up the buttons of a title bar.
 */
public interface ITitleBarInitializer {
	
	/**
	 * Method helps to initiate buttons in the title bar.
	 */
	void initTitleBarButtonsSet();
}
