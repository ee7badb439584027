package com.zalnolin.mobl.graggableGridView;

import android.view.View;

import java.util.List;

/**
 * What PagedDragDropGrid asks of its content: the cell views page by page, the grid's shape, and
 * the moves that a drag makes (swap on a page, move onto the page before or after, delete).
 */
public interface PagedDragDropGridAdapter {

	/** Places for the remove drop zone. */
	int AUTOMATIC = -1;
	int TOP = 1;
	int BOTTOM = 2;

	View view(int page, int index);

	int pageCount();

	int rowCount();

	int columnCount();

	int itemCountInPage(int page);

	void printLayout();

	void swapItems(int page, int itemA, int itemB);

	void moveItemToPreviousPage(int page, int itemIndex);

	void moveItemToNextPage(int page, int itemIndex);

	void deleteItem(int page, int itemIndex);

	int deleteDropZoneLocation();

	boolean showRemoveDropZone();

	int getMAxItemsInPage();

	List<Page> getPages();
}
