package org.zalvatec.component.eddcalculator.controls;

/**
 * 
 * A listener used as a callback to get the touch movement.
 */
public interface iOnMoveSidesListener {
	/**
	 * Movement toward the top and toward the bottom are reported separately from a single tap.
	 */
	void onTopMovement();
	void onBottomMovement();
	void onSingleTap();
}
