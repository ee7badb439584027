/*
 * Exercises the Library's paged drag-and-drop grid on a small screen by dispatching raw touch
 * events. A long press followed by moves swaps two cells, or carries a cell onto the next page
 * when it is held at the right edge. Back and a tap on the page dots each leave edit mode, and the
 * new order survives a restart. Further tests check that a long press lifted in place doesn't
 * block a paging swipe, and that a sponsor banner zip written before start shows and leads to its
 * page.
 */
package com.zalnolin.mobl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.graggableGridView.PagedDragDropGrid;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.activity.LibraryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import host.AppStart;
import servers.StubServer;

/** A screen low enough for one row of four, so the sample components take more than one page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h340dp")
public class LibraryGridTest {

	/**
	 * Builds a single-pointer event at (x, y) with both times set to now, sends it through the
	 * grid's own dispatch, and then recycles it.
	 */
	private static void touch(PagedDragDropGrid grid, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		grid.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Horizontal centre in grid coordinates: the cell's left is in content space, so the page
	 * scroll is subtracted. With left 400, scrollX 320 and width 80, the result is 120.
	 */
	private static float x(PagedDragDropGrid grid, View cell) {
		return cell.getLeft() - grid.getScrollX() + cell.getWidth() / 2f;
	}

	private static float y(View cell) {
		return cell.getTop() + cell.getHeight() / 2f;
	}

	/** Long press on the cell, then move to (x, y) and hold there for holdMillis. */
	private static void drag(PagedDragDropGrid grid, View cell, float x, float y, long holdMillis) {
		// Presses the cell's centre, then idles 700 ms so the press becomes a long press before
		// any move.
		touch(grid, MotionEvent.ACTION_DOWN, x(grid, cell), y(cell));
		AppStart.idle(700);
		touch(grid, MotionEvent.ACTION_MOVE, x, y);
		touch(grid, MotionEvent.ACTION_MOVE, x, y);
		// The hold at the target lets the grid react to a position kept still, such as an edge
		// that turns the page.
		AppStart.idle(holdMillis);
		touch(grid, MotionEvent.ACTION_UP, x, y);
	}

	@Test
	public void pagesHaveDotsAndADragToAnotherPlaceOrPageStaysAfterARestart() {
		ActivityController<Activity> launcher = AppStart.start();
		LibraryActivity library = AppStart.library(launcher.get());
		PagedDragDropGrid grid = AppStart.grid(library);
		// The small-screen qualifier forces more than one page, and the dots container must hold
		// one child per page.
		int pages = grid.getAdapter().pageCount();
		assertTrue("pages: " + pages, pages > 1);
		assertEquals(pages, ((LinearLayout) library.findViewById(R.id.container_count)).getChildCount());

		List<String> order = new ArrayList<>(AppStart.gridNames(library));
		String first = order.get(0), second = order.get(1);
		View secondCell = AppStart.cell(library, second);
		// Dropping the first cell on the second's centre swaps the two; holdMillis 0 means no wait
		// at the target.
		drag(grid, AppStart.cell(library, first), x(grid, secondCell), y(secondCell), 0);
		order.set(0, second);
		order.set(1, first);
		assertEquals(order, AppStart.gridNames(library));
		// After the drag the grid stays in edit mode, which shows as an animation on the cells.
		assertNotNull("edit mode: the cells jiggle", secondCell.getAnimation());

		// held at the right edge, the cell goes to the end of the next page
		int perPage = grid.getAdapter().getMAxItemsInPage();
		// Two pixels from the right edge with an 800 ms hold, the grid turns to page 1. The cell
		// must land at an index from perPage to 2 × perPage − 1, which is 4 to 7 for four per
		// page.
		drag(grid, AppStart.cell(library, second), grid.getWidth() - 2, y(secondCell), 800);
		assertEquals(1, grid.currentPage());
		List<String> moved = AppStart.gridNames(library);
		int at = moved.indexOf(second);
		assertTrue(moved.toString(), at >= perPage && at < 2 * perPage);
		// Compared as sets: the move may reorder names, but it must neither lose nor duplicate any
		// of them.
		assertEquals(new HashSet<>(order), new HashSet<>(moved));

		// back leaves edit mode, and only edit mode
		library.onBackPressed();
		// False edit mode, with the launcher not finishing, shows that back was consumed by
		// leaving edit mode.
		assertFalse(grid.onEditModeTurnedOn());
		assertFalse(launcher.get().isFinishing());
		assertNull(AppStart.cell(library, first).getAnimation());

		// a tap on the dots leaves edit mode too
		AppStart.cell(library, first).performLongClick();
		library.findViewById(R.id.container_count).performClick();
		assertFalse(grid.onEditModeTurnedOn());

		// The order after the move must come back once the application is recreated.
		launcher = AppStart.restart(launcher);
		assertEquals(moved, AppStart.gridNames(AppStart.library(launcher.get())));
	}

	@Test
	public void aLongPressLiftedWithoutMovingLeavesNoDragSoASwipeTurnsThePage() {
		LibraryActivity library = AppStart.library(AppStart.start().get());
		PagedDragDropGrid grid = AppStart.grid(library);
		List<String> order = AppStart.gridNames(library);
		View first = AppStart.cell(library, order.get(0));
		// A 700 ms press lifted without moving, followed by back, clears any edit mode it entered
		// before the swipe.
		touch(grid, MotionEvent.ACTION_DOWN, x(grid, first), y(first));
		AppStart.idle(700);
		touch(grid, MotionEvent.ACTION_UP, x(grid, first), y(first));
		library.onBackPressed();

		View fourth = AppStart.cell(library, order.get(3)), second = AppStart.cell(library, order.get(1));
		touch(grid, MotionEvent.ACTION_DOWN, x(grid, fourth), y(fourth));
		// Swipes left in 10-pixel steps from the fourth cell's centre to the second's. No cell
		// moves, and after 500 ms the grid rests on page 1.
		for (float x = x(grid, fourth); x >= x(grid, second); x -= 10) {
			touch(grid, MotionEvent.ACTION_MOVE, x, y(fourth));
		}
		touch(grid, MotionEvent.ACTION_UP, x(grid, second), y(fourth));
		AppStart.idle(500);
		assertEquals(order, AppStart.gridNames(library));
		assertEquals(1, grid.currentPage());
	}

	@Test
	public void theSponsorBannerShowsAndItsButtonOpensTheSponsorsPage() throws Exception {
		String url = "file:///android_asset/components/About/about.html";
		// The zip is written into the files directory before start, so the Library finds the
		// banner when it loads.
		File zip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sponsorBanner.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("banner.plist"));
			// A minimal plist holding an identifier, the target url and the landscape and portrait
			// banner heights.
			out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
					+ "<key>identifier</key><string>sponsor-1</string><key>url</key><string>" + url + "</string>"
					+ "<key>bannerHeightLandscape</key><real>10</real><key>bannerHeightPortrait</key><real>8</real>"
					+ "</dict></plist>").getBytes(StandardCharsets.UTF_8));
			for (String image : new String[] {"banner.png", "button.png"}) {
				out.putNextEntry(new ZipEntry(image));
				// Each image is a blank 40 × 10 PNG, enough for a drawable to be decoded.
				Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		LibraryActivity library = AppStart.library(AppStart.start().get());
		View banner = library.findViewById(R.id.sponsor_banner_container);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertNotNull(((ImageView) banner.findViewById(R.id.sponsor_banner_image)).getDrawable());

		banner.performClick();
		// The banner click shows a dialog, and the image view in that dialog starts the activity
		// for the url.
		ShadowDialog.getLatestDialog().findViewById(R.id.imageView).performClick();
		Intent page = AppStart.startedActivity(5000);
		assertEquals(url, page.getStringExtra("urlToShow"));
	}
}
