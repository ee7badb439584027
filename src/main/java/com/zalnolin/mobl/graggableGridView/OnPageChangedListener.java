/*
 * Callback receiving the paged grid and its new page number.
 */
package com.zalnolin.mobl.graggableGridView;

public interface OnPageChangedListener {
	void onPageChanged(PagedDragDropGrid pagedGridView, int page);
}
