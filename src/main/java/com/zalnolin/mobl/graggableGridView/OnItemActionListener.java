package com.zalnolin.mobl.graggableGridView;

import android.view.View;

/**
 * Callbacks from the paged grid to its owner, for item deletion and touches.
 */
public interface OnItemActionListener {
	
	/****************
	 * Callback triggered when the "Delete" (aka cross) icon of an item was clicked.
	 * @param view Item
	 * @param viewPosition index of the current page
	 * @param positionInGrid item's position relative to the current page 
	 */
	void onItemClickToDelete(View view, int viewPosition, int positionInGrid);
	
	/*****************
	 * Callback triggered on a touch event.
	 */ 
	void onTouch();
}
