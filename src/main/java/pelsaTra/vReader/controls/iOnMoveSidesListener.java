package pelsaTra.vReader.controls;

/**
 * A listener used as a callback to get the touch movement over a reader pane.
 */
public interface iOnMoveSidesListener {
	void onSingleTap();
	void onLeftMovement();
	void onRightMovement();
	void onScroll();
}
