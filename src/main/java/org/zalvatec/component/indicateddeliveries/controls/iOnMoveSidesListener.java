/*
 * Declares three callbacks: top movement, bottom movement, single tap.
 */
package org.zalvatec.component.indicateddeliveries.controls;

public interface iOnMoveSidesListener {
    void onTopMovement();
    void onBottomMovement();
    void onSingleTap();
}
