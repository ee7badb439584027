package com.zalnolin.mobl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.zalnolin.mobl.R;
import com.zalnolin.mobl.graggableGridView.PagedDragDropGrid;
import com.zalnolin.mobl.ui.activity.LibraryActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import host.AppStart;

/** A screen low enough for one row of four, so the sample components take more than one page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h340dp")
public class LibraryGridTest {

	private static void touch(PagedDragDropGrid grid, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		grid.dispatchTouchEvent(event);
		event.recycle();
	}

	private static float x(PagedDragDropGrid grid, View cell) {
		return cell.getLeft() - grid.getScrollX() + cell.getWidth() / 2f;
	}

	private static float y(View cell) {
		return cell.getTop() + cell.getHeight() / 2f;
	}

	/** Long press on the cell, then move to (x, y) and hold there for holdMillis. */
	private static void drag(PagedDragDropGrid grid, View cell, float x, float y, long holdMillis) {
		touch(grid, MotionEvent.ACTION_DOWN, x(grid, cell), y(cell));
		AppStart.idle(700);
		touch(grid, MotionEvent.ACTION_MOVE, x, y);
		touch(grid, MotionEvent.ACTION_MOVE, x, y);
		AppStart.idle(holdMillis);
		touch(grid, MotionEvent.ACTION_UP, x, y);
	}

	@Test
	public void pagesHaveDotsAndADragToAnotherPlaceOrPageStaysAfterARestart() {
		ActivityController<Activity> launcher = AppStart.start();
		LibraryActivity library = AppStart.library(launcher.get());
		PagedDragDropGrid grid = AppStart.grid(library);
		int pages = grid.getAdapter().pageCount();
		assertTrue("pages: " + pages, pages > 1);
		assertEquals(pages, ((LinearLayout) library.findViewById(R.id.container_count)).getChildCount());

		List<String> order = new ArrayList<>(AppStart.gridNames(library));
		String first = order.get(0), second = order.get(1);
		View secondCell = AppStart.cell(library, second);
		drag(grid, AppStart.cell(library, first), x(grid, secondCell), y(secondCell), 0);
		order.set(0, second);
		order.set(1, first);
		assertEquals(order, AppStart.gridNames(library));
		assertNotNull("edit mode: the cells jiggle", secondCell.getAnimation());

		// held at the right edge, the cell goes to the end of the next page
		int perPage = grid.getAdapter().getMAxItemsInPage();
		drag(grid, AppStart.cell(library, second), grid.getWidth() - 2, y(secondCell), 800);
		assertEquals(1, grid.currentPage());
		List<String> moved = AppStart.gridNames(library);
		int at = moved.indexOf(second);
		assertTrue(moved.toString(), at >= perPage && at < 2 * perPage);
		assertEquals(new HashSet<>(order), new HashSet<>(moved));

		// back leaves edit mode, and only edit mode
		library.onBackPressed();
		assertFalse(grid.onEditModeTurnedOn());
		assertFalse(launcher.get().isFinishing());
		assertNull(AppStart.cell(library, first).getAnimation());

		// a tap on the dots leaves edit mode too
		AppStart.cell(library, first).performLongClick();
		library.findViewById(R.id.container_count).performClick();
		assertFalse(grid.onEditModeTurnedOn());

		launcher = AppStart.restart(launcher);
		assertEquals(moved, AppStart.gridNames(AppStart.library(launcher.get())));
	}
}
