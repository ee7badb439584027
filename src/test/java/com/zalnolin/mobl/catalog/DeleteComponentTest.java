/*
 * Tests deleting an installed component from the Library grid's edit mode through the stub catalog
 * server, and the catalog products read on start. deleteGuide copies the Practice Guide bundle
 * into the installed-components folder, rescans, starts the app, swipes to the guide's page,
 * long-presses it into edit mode and confirms the delete dialog; each delete test then checks the
 * result with the server up or down. The CatalogServer is a field so the test can read the
 * identifiers it disabled, and tearDown stops the stub server after every test.
 */
package com.zalnolin.mobl.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.graggableGridView.PagedDragDropGrid;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.activity.LibraryActivity;
import com.zalnolin.mobl.utils.Work_Json;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import host.AppStart;
import servers.CatalogServer;
import servers.StubServer;

/**
 * Deleting an installed component from the Library's edit mode through the catalog service, and
 * the catalog products read on start.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteComponentTest {
	/**
	 * Identifier of the Practice Guide bundle; it also names the bundle's folder and the catalog
	 * product looked up.
	 */
	private static final String GUIDE = "7A1B2C3D-4E5F-4061-8293-A4B5C6D7E801";
	private final CatalogServer catalog = new CatalogServer(new File("stubs/test/servers/data/catalog/products.json"));
	private ActivityController<Activity> launcher;

	@After
	public void tearDown() throws Exception {
		StubServer.stop();
	}

	/** Installs the server's Practice Guide bundle, starts the app and taps the guide's delete icon in edit mode. */
	private LibraryActivity deleteGuide(boolean serverUp) throws Exception {
		// With serverUp false nothing is registered or started, so the deletion request cannot
		// reach a server.
		if (serverUp) {
			StubServer.register("catalog", catalog);
			StubServer.start();
		}
		Path source = new File("stubs/test/servers/data/updates/PracticeGuide").toPath();
		Path bundle = new File(MOBL.urlForInstalledComponents().getPath(), GUIDE).toPath();
		Files.createDirectories(bundle);
		// The try closes the Files.list stream, which holds the directory open; the method
		// reference lets a for-each loop walk it.
		try (Stream<Path> files = Files.list(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, bundle.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// The manager rescans before the app starts so the guide is among the grid's cells from
		// the first draw.
		BaseTargetFactory.getInstance().refreshComponentManagerComponents();
		launcher = AppStart.start();
		LibraryActivity library = AppStart.library(launcher.get());
		swipeToPageOf(AppStart.grid(library), "Practice Guide");
		View guide = AppStart.cell(library, "Practice Guide");
		// The long press enters edit mode: the delete badge shows on the installed guide and stays
		// invisible on the bundled EDD Calculator.
		guide.performLongClick();
		assertEquals(View.VISIBLE, guide.findViewById(R.id.image_delete).getVisibility());
		assertEquals(View.INVISIBLE, AppStart.cell(library, "EDD Calculator").findViewById(R.id.image_delete).getVisibility());
		guide.findViewById(R.id.image_delete).performClick();
		// A short idle lets the confirmation dialog show before its positive button is clicked.
		AppStart.idle(50);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return library;
	}

	/** The guide comes last: a finger swipes the grid page by page to the page that holds it. */
	private static void swipeToPageOf(PagedDragDropGrid grid, String name) {
		// Loops while the current page lacks the named item; each pass must move exactly one page
		// on, so a name that is never found fails the assertion instead of looping forever.
		while (grid.getAdapter().getPages().get(grid.currentPage()).getItems().stream().noneMatch(c -> c.name().equals(name))) {
			int page = grid.currentPage();
			// A right-to-left drag at mid-height from 90% to 10% of the width, for example from
			// 648 to 72 on a 720-pixel grid.
			float y = grid.getHeight() / 2f, from = grid.getWidth() * 0.9f, to = grid.getWidth() * 0.1f;
			// All four events share one down time and are 10 ms apart, so the grid sees one quick
			// swipe.
			long t = SystemClock.uptimeMillis();
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, to, y, 0));
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, to, y, 0));
			// The idle lets the page change settle before the page number is read.
			AppStart.idle(500);
			assertEquals(page + 1, grid.currentPage());
		}
	}

	@Test
	public void aDeletedComponentIsDisabledOnTheServerAndGoneAfterARestart() throws Exception {
		LibraryActivity library = deleteGuide(true);
		View guide = AppStart.cell(library, "Practice Guide");
		// The cell is kept from before the deletion; its removal is polled for up to ten seconds.
		assertTrue(AppStart.until(() -> !AppStart.gridNames(library).contains("Practice Guide"), 10000));
		// Its jiggle is gone with it: a removed view still animating stays drawn.
		assertNull(guide.getAnimation());
		// The stub server recorded the guide as disabled, so the deletion went through the catalog
		// service.
		assertTrue(catalog.disabled.contains(GUIDE));
		launcher = AppStart.restart(launcher);
		// After a restart the guide is still absent, so more than its cell was removed.
		assertFalse(AppStart.gridNames(AppStart.library(launcher.get())).contains("Practice Guide"));
	}

	@Test
	public void withTheServerDownTheErrorDialogShowsAndTheComponentStays() throws Exception {
		LibraryActivity library = deleteGuide(false);
		// The progress dialog shows first; the error dialog follows it once the request fails.
		assertTrue(AppStart.until(() -> message().equals(library.getString(R.string.server_error_deletion)), 10000));
		// The failed request leaves the guide in the grid.
		assertTrue(AppStart.gridNames(library).contains("Practice Guide"));
	}

	private static String message() {
		// A missing message view gives empty text, so the poll keeps waiting instead of failing.
		TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
		return message == null ? "" : message.getText().toString();
	}

	@Test
	public void theCatalogProductsAreReadFromTheServerOnStart() throws Exception {
		StubServer.register("catalog", catalog);
		StubServer.start();
		AppStart.start();
		// The products appear some time after start, so the test polls for the guide's product
		// before reading it.
		assertTrue(AppStart.until(() -> Work_Json.getProductById(GUIDE) != null, 10000));
		JSONObject product = Work_Json.getProductById(GUIDE);
		assertEquals("Practice Guide", product.getString("name"));
	}
}
