/*
 * Keeps one list of cell views per page, mirroring the adapter's pages, and PagesLayout places
 * each view at its slot by page, column and row. Touches pass first through onInterceptTouchEvent,
 * which records the down point and, in edit mode, picks a cell up once the finger moves past touch
 * slop; a long press picks it up too. While a cell is dragged every event goes to drag, which asks
 * the adapter to swap or move items and then calls syncCells to reorder the views by tag. With no
 * drag, onTouchEvent lets the scroll view scroll and snaps to a page on release.
 */
package com.zalnolin.mobl.graggableGridView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.HorizontalScrollView;

import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * A horizontally paged grid of the cells its adapter makes, one page per screen width. A tap on a
 * cell goes to the click listener. A long press turns edit mode on: the cells jiggle, the deletable
 * ones show their delete icon (the child R.id.image_delete), and a cell can be dragged to another
 * place of its page, or held at a side edge to move it onto the page beside. After each move the
 * order is saved as a JSON array of component identifiers in the preferences named
 * R.string.Brand_Name, key grid_items, which BakerComponentsGridAdapter reads on the next start.
 * onEditModeTurnedOn (back, a tap on the page dots) ends edit mode.
 */
public class PagedDragDropGrid extends HorizontalScrollView {

	private static final String GRID_ITEMS_KEY = "grid_items";
	/** How long a dragged cell is held at a side edge before it moves onto the page beside. */
	private static final long EDGE_HOLD_MS = 600;

	private PagedDragDropGridAdapter adapter;
	private OnPageChangedListener pageChangedListener;
	private View.OnClickListener clickListener;
	private OnItemActionListener actionListener;

	/**
	 * The only child of this scroll view; it holds every cell directly, and pages are just offsets
	 * of pageWidth.
	 */
	private final PagesLayout pagesLayout;
	/** The cell views, page by page, in the adapter's order. */
	private List<List<View>> cells = new ArrayList<List<View>>();
	/**
	 * 0 means unset: pageWidth and pageHeight then fall back to the view's own size.
	 */
	private int gridWidth;
	private int gridHeight;
	/**
	 * The page the grid last snapped to, changed by showPage and clamped in notifyDataSetChanged;
	 * it can differ from gridCurrentPage during a smooth scroll.
	 */
	private int currentPage;
	private boolean editMode;

	private final int touchSlop;
	/**
	 * Down point in this view's coordinates; startDrag adds currentPage * pageWidth to turn it
	 * into content coordinates.
	 */
	private float downX, downY;
	private int scrollAtDown;
	/**
	 * In edit mode, the cell under the down point; it stays a drag candidate until the finger
	 * passes touchSlop or lifts.
	 */
	private View touchedCell;
	/**
	 * Non-null while a drag runs; both touch methods then send events to drag.
	 */
	private View dragged;
	/**
	 * The slot of dragged in its page's list, kept in step after every swap or page move.
	 */
	private int draggedIndex;
	/**
	 * The finger's offset from the picked cell's top-left corner, so the cell does not jump when
	 * it is picked up.
	 */
	private float grabX, grabY;
	/**
	 * -1 while held at the left edge, 1 at the right, 0 otherwise; edgeMove acts only if it is
	 * still non-zero when it runs.
	 */
	private int edgeDirection;

	public PagedDragDropGrid(Context context) {
		this(context, null);
	}

	public PagedDragDropGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		pagesLayout = new PagesLayout(context);
		// WRAP_CONTENT width lets PagesLayout report every page's width, which sets the scroll
		// range.
		addView(pagesLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setOnPageChangedListener(OnPageChangedListener listener) {
		pageChangedListener = listener;
	}

	public void setClickListener(View.OnClickListener listener) {
		clickListener = listener;
	}

	public void setOnActionListener(OnItemActionListener listener) {
		actionListener = listener;
	}

	public void setGridWidth(int width) {
		// A layout is requested because the cell size depends on this width.
		gridWidth = width;
		pagesLayout.requestLayout();
	}

	public void setGridHeight(int height) {
		gridHeight = height;
		pagesLayout.requestLayout();
	}

	public void setAdapter(PagedDragDropGridAdapter adapter) {
		this.adapter = adapter;
		notifyDataSetChanged();
	}

	public PagedDragDropGridAdapter getAdapter() {
		return adapter;
	}

	/** The page shown, as the grid keeps it. */
	public int currentPage() {
		return currentPage;
	}

	/** The page that the scroll position is on. */
	public int gridCurrentPage() {
		int width = pageWidth();
		// Rounds to the nearest page: width 1080 and scrollX 600 give (600 + 540) / 1080 = 1.
		// Gives 0 before the view has a width.
		return width > 0 ? (getScrollX() + width / 2) / width : 0;
	}

	/** Makes every cell again from the adapter. */
	public void notifyDataSetChanged() {
		// Every old view is removed; dragged is cleared because its view is gone.
		pagesLayout.removeAllViews();
		cells = new ArrayList<List<View>>();
		dragged = null;
		if (adapter != null) {
			for (int page = 0; page < adapter.pageCount(); page++) {
				List<View> pageCells = new ArrayList<View>();
				for (int index = 0; index < adapter.itemCountInPage(page); index++) {
					pageCells.add(makeCell(page, index));
				}
				cells.add(pageCells);
			}
		}
		// Clamped so a smaller adapter keeps currentPage on a real page; with no pages it becomes
		// 0.
		if (currentPage >= cells.size()) {
			currentPage = Math.max(0, cells.size() - 1);
		}
		pagesLayout.requestLayout();
		// Posted to run after the layout requested above, so the scroll uses the laid-out width.
		post(new Runnable() {
			@Override
			public void run() {
				scrollTo(currentPage * pageWidth(), 0);
			}
		});
	}

	/** Removes a cell, as the adapter's deleteItem moves the later ones up, and saves the order. */
	public void deleteView(int page, int idInPage) {
		// A page out of range is ignored; idInPage is passed on unchecked.
		if (adapter == null || page >= adapter.pageCount()) {
			return;
		}
		adapter.deleteItem(page, idInPage);
		// Surviving items keep their views; only the deleted item's view is removed.
		syncCells();
		// When the page count shrank to currentPage or below, it jumps without animation to the
		// new last page.
		if (currentPage >= cells.size()) {
			showPage(Math.max(0, cells.size() - 1), false);
		}
		saveOrder();
	}

	/** The index on the current page of the cell that shows this component, or -1. */
	public int positionForTag(MOBLComponent component) {
		if (adapter == null || currentPage >= adapter.getPages().size()) {
			return -1;
		}
		// Matched against the component itself; -1 when the current page does not hold it.
		return adapter.getPages().get(currentPage).getItems().indexOf(component);
	}

	public void onItemClickToDelete(View view, int page, int idInPage) {
		if (actionListener != null) {
			actionListener.onItemClickToDelete(view, page, idInPage);
		}
	}

	public void hideDeleteIcons() {
		for (List<View> page : cells) {
			for (View cell : page) {
				View delete = cell.findViewById(R.id.image_delete);
				if (delete != null) {
					delete.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Ends edit mode and returns true if it was on; returns false otherwise.
	 */
	public boolean onEditModeTurnedOn() {
		if (!editMode) {
			return false;
		}
		setEditMode(false);
		// The order is also saved on each drag end and delete; this covers leaving edit mode.
		saveOrder();
		return true;
	}

	private void setEditMode(boolean on) {
		editMode = on;
		for (List<View> page : cells) {
			for (View cell : page) {
				showEditState(cell);
			}
		}
	}

	private void showEditState(View cell) {
		View delete = cell.findViewById(R.id.image_delete);
		if (delete != null) {
			// The delete icon shows only in edit mode and only when the tag is a deletable
			// MOBLComponent; cells with any other tag never show it.
			boolean deletable = cell.getTag() instanceof MOBLComponent && ((MOBLComponent) cell.getTag()).isDeletable();
			delete.setVisibility(editMode && deletable ? View.VISIBLE : View.INVISIBLE);
		}
		if (editMode) {
			// Rotates between -2 and 2 degrees about the cell's centre, reversing every 120 ms
			// until clearAnimation.
			RotateAnimation jiggle = new RotateAnimation(-2f, 2f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			jiggle.setDuration(120);
			jiggle.setRepeatMode(Animation.REVERSE);
			jiggle.setRepeatCount(Animation.INFINITE);
			cell.startAnimation(jiggle);
		} else {
			cell.clearAnimation();
		}
	}

	private View makeCell(int page, int index) {
		View cell = adapter.view(page, index);
		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps are swallowed in edit mode so a jiggling cell is not opened.
				if (!editMode && clickListener != null) {
					clickListener.onClick(view);
				}
			}
		});
		cell.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// A long press both turns edit mode on and picks the cell up; startDrag uses the
				// down point that onInterceptTouchEvent recorded.
				if (!editMode) {
					setEditMode(true);
				}
				startDrag(view);
				return true;
			}
		});
		// A cell made during edit mode, for example by syncCells, starts jiggling like the rest.
		if (editMode) {
			showEditState(cell);
		}
		pagesLayout.addView(cell);
		return cell;
	}

	/** Orders the cell views as the adapter's pages now are, reusing each component's view. */
	private void syncCells() {
		// Views are matched by tag, so each cell's tag must be the adapter item it shows; of two
		// cells with the same tag only the last is kept.
		Map<Object, View> byTag = new HashMap<Object, View>();
		for (List<View> page : cells) {
			for (View cell : page) {
				byTag.put(cell.getTag(), cell);
			}
		}
		List<List<View>> ordered = new ArrayList<List<View>>();
		List<Page> pages = adapter.getPages();
		for (int page = 0; page < pages.size(); page++) {
			List<View> pageCells = new ArrayList<View>();
			for (int index = 0; index < pages.get(page).getItems().size(); index++) {
				View cell = byTag.remove(pages.get(page).getItem(index));
				// An item with no view yet gets a new one from makeCell.
				pageCells.add(cell != null ? cell : makeCell(page, index));
			}
			ordered.add(pageCells);
		}
		// Leftover views belong to items no longer in the adapter; they stop jiggling and are
		// detached.
		for (View gone : byTag.values()) {
			gone.clearAnimation();
			pagesLayout.removeView(gone);
		}
		cells = ordered;
		pagesLayout.requestLayout();
	}

	private void saveOrder() {
		if (adapter == null) {
			return;
		}
		// Pages are flattened in order, so pages [A, B] and [C] save ["A","B","C"]; where pages
		// break is not stored.
		JSONArray order = new JSONArray();
		for (Page page : adapter.getPages()) {
			for (MOBLComponent component : page.getItems()) {
				order.put(component.identifier());
			}
		}
		getContext().getApplicationContext()
				.getSharedPreferences(getContext().getString(R.string.Brand_Name), Context.MODE_PRIVATE)
				.edit().putString(GRID_ITEMS_KEY, order.toString()).apply();
	}

	private void showPage(int page, boolean smooth) {
		int old = currentPage;
		currentPage = page;
		if (smooth) {
			smoothScrollTo(page * pageWidth(), 0);
		} else {
			scrollTo(page * pageWidth(), 0);
		}
		// The listener hears only real page changes, not a snap back to the same page.
		if (old != page && pageChangedListener != null) {
			pageChangedListener.onPageChanged(this, page);
		}
	}

	private int pageWidth() {
		return gridWidth > 0 ? gridWidth : getWidth();
	}

	private int pageHeight() {
		return gridHeight > 0 ? gridHeight : getHeight();
	}

	private int cellWidth() {
		int columns = adapter != null ? adapter.columnCount() : 0;
		// 0 when there is no adapter or no columns, and indexAt then finds no slot.
		return columns > 0 ? pageWidth() / columns : 0;
	}

	private int cellHeight() {
		int rows = adapter != null ? adapter.rowCount() : 0;
		return rows > 0 ? pageHeight() / rows : 0;
	}

	/** The slot on the current page under a point of this view, or -1. */
	private int indexAt(float x, float y) {
		int cellWidth = cellWidth(), cellHeight = cellHeight();
		if (cellWidth == 0 || cellHeight == 0 || x < 0 || y < 0) {
			return -1;
		}
		// With 4 columns on width 1080, cellWidth is 270; the point x 600, y 10 with cellHeight
		// 300 is column 2, row 0, slot 2.
		int column = (int) (x / cellWidth), row = (int) (y / cellHeight);
		// Points in the pixels left over after the last whole column or row give -1.
		if (column >= adapter.columnCount() || row >= adapter.rowCount()) {
			return -1;
		}
		return row * adapter.columnCount() + column;
	}

	private View cellAt(float x, float y) {
		int index = indexAt(x, y);
		// Empty slots at the end of a partly filled page give null.
		if (index < 0 || currentPage >= cells.size() || index >= cells.get(currentPage).size()) {
			return null;
		}
		return cells.get(currentPage).get(index);
	}

	private int slotLeft(int page, int index) {
		// Content x of a slot: the page offset plus the column times the cell width.
		return page * pageWidth() + (index % adapter.columnCount()) * cellWidth();
	}

	private int slotTop(int index) {
		return (index / adapter.columnCount()) * cellHeight();
	}

	private void startDrag(View cell) {
		// Only a cell on the current page can be picked up.
		if (currentPage >= cells.size() || !cells.get(currentPage).contains(cell)) {
			return;
		}
		dragged = cell;
		draggedIndex = cells.get(currentPage).indexOf(cell);
		// downX is turned into content coordinates before the slot's left edge is subtracted.
		grabX = downX + currentPage * pageWidth() - slotLeft(currentPage, draggedIndex);
		grabY = downY - slotTop(draggedIndex);
		// Drawn above its neighbours while it moves.
		cell.bringToFront();
	}

	private final Runnable edgeMove = new Runnable() {
		@Override
		public void run() {
			// The drag may have ended or left the edge since this was posted.
			if (dragged == null || edgeDirection == 0) {
				return;
			}
			if (edgeDirection < 0) {
				adapter.moveItemToPreviousPage(currentPage, draggedIndex);
			} else {
				adapter.moveItemToNextPage(currentPage, draggedIndex);
			}
			// Reset to 0 so that, while the finger stays at the edge, the next move re-arms the
			// timer and another page move follows after EDGE_HOLD_MS.
			edgeDirection = 0;
			syncCells();
			// The adapter decides the item's new slot, so every page is searched for the view, and
			// the grid then jumps there without animation.
			for (int page = 0; page < cells.size(); page++) {
				if (cells.get(page).contains(dragged)) {
					draggedIndex = cells.get(page).indexOf(dragged);
					showPage(page, false);
					break;
				}
			}
		}
	};

	private void drag(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				int target = indexAt(x, y);
				// Swaps only into an occupied slot of this page other than its own; an empty slot
				// does nothing.
				if (target >= 0 && target < cells.get(currentPage).size() && target != draggedIndex) {
					adapter.swapItems(currentPage, draggedIndex, target);
					syncCells();
					// The view now belongs to the target slot, so its translation is measured from
					// there.
					draggedIndex = target;
				}
				// Finger position minus grab offset minus slot origin, in content coordinates: the
				// cell follows the finger while its layout slot stays put.
				dragged.setTranslationX(x + currentPage * pageWidth() - grabX - slotLeft(currentPage, draggedIndex));
				dragged.setTranslationY(y - grabY - slotTop(draggedIndex));

				// The edge zone is a third of a cell wide on each side, with none left of the
				// first page or right of the last.
				int edge = cellWidth() / 3;
				int direction = 0;
				if (x < edge && currentPage > 0) {
					direction = -1;
				} else if (x > pageWidth() - edge && currentPage < cells.size() - 1) {
					direction = 1;
				}
				// The timer is re-armed only when the zone changes, so small moves inside a zone
				// do not restart the hold.
				if (direction != edgeDirection) {
					removeCallbacks(edgeMove);
					edgeDirection = direction;
					if (direction != 0) {
						postDelayed(edgeMove, EDGE_HOLD_MS);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				removeCallbacks(edgeMove);
				edgeDirection = 0;
				// With the translation cleared, the cell shows at its slot, which may be a new
				// one.
				dragged.setTranslationX(0);
				dragged.setTranslationY(0);
				dragged = null;
				touchedCell = null;
				pagesLayout.requestLayout();
				saveOrder();
				break;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning true takes the gesture from the child cell, so later events reach onTouchEvent
		// and go to drag; only up and cancel are passed to drag here.
		if (dragged != null) {
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				drag(event);
			}
			return true;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				scrollAtDown = getScrollX();
				// Drag candidates exist only in edit mode; otherwise the cell handles the touch
				// itself.
				touchedCell = editMode ? cellAt(downX, downY) : null;
				if (actionListener != null) {
					actionListener.onTouch();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Past touch slop from a candidate cell, the drag starts and the gesture is taken
				// without waiting for a long press.
				if (touchedCell != null && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
					startDrag(touchedCell);
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				touchedCell = null;
				break;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (dragged != null) {
			drag(event);
			return true;
		}
		// Recorded here too, for a down that no child took and so reaches this method directly.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
			scrollAtDown = getScrollX();
		}
		boolean handled = super.onTouchEvent(event);
		int action = event.getActionMasked();
		// On release, a swipe longer than a fifth of the page width moves one page, and a shorter
		// one snaps back: with width 1000, 250 px goes to the next page and 150 px stays.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !cells.isEmpty()) {
			int delta = getScrollX() - scrollAtDown;
			int page = currentPage;
			if (delta > pageWidth() / 5) {
				page++;
			} else if (delta < -pageWidth() / 5) {
				page--;
			}
			// Kept between the first page and the last.
			showPage(Math.max(0, Math.min(cells.size() - 1, page)), true);
		}
		return handled;
	}

	/** Pages snap in onTouchEvent; a free fling would stop between them. */
	@Override
	public void fling(int velocityX) {
	}

	/** Lays the cells out page by page, each page as wide as the grid. */
	private class PagesLayout extends ViewGroup {

		PagesLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// A set gridHeight wins over the height the parent offers.
			int height = gridHeight > 0 ? gridHeight : MeasureSpec.getSize(heightMeasureSpec);
			int cellWidth = cellWidth(), cellHeight = cellHeight();
			for (int i = 0; i < getChildCount(); i++) {
				// Each cell is measured to exactly one slot, whatever size its adapter view asks
				// for.
				getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
			}
			// As wide as all pages, and one page wide even with no cells.
			setMeasuredDimension(pageWidth() * Math.max(1, cells.size()), height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int cellWidth = cellWidth(), cellHeight = cellHeight();
			// Positions come from cells, not from child order, so the order syncCells builds
			// appears on the next layout.
			for (int page = 0; page < cells.size(); page++) {
				for (int index = 0; index < cells.get(page).size(); index++) {
					int left = slotLeft(page, index), top = slotTop(index);
					cells.get(page).get(index).layout(left, top, left + cellWidth, top + cellHeight);
				}
			}
		}
	}
}
