/*
 * Covers the search screen, opened from the Library's quick-search button or by a search url
 * handed to the launcher. It tests quick search as the field changes and full search on the
 * keyboard's search action. It also tests result order and rows, digit terms, opening a hit in the
 * reader, and a search that ends while the screen is stopped. A final test covers the category
 * filter bar in one container mode. Each step waits on SearchManager's state and then idles the
 * main looper so the results reach the list.
 */
package com.zalnolin.mobl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnolin.fmslib.ui.FMSClearableEditText;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLSearchResult;
import com.zalnolin.mobl.MOBLSearchTerm;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.component.pelsaTra_2;
import com.zalnolin.mobl.search.SearchManager;
import com.zalnolin.mobl.ui.activity.LibraryActivity;
import com.zalnolin.mobl.ui.activity.SearchScreenActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import host.AppStart;
import pelsaTra.vReader.Activities.vReaderPhoneActivity;

@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {

	/** The Library's quick-search bar opens the search screen. */
	private static SearchScreenActivity openFromTheLibrary() {
		// The click only records the started intent, so show must build the activity from it.
		LibraryActivity library = AppStart.library(AppStart.start().get());
		library.findViewById(R.id.searchQuickButton).performClick();
		return show(AppStart.startedActivity(5000));
	}

	private static SearchScreenActivity show(Intent intent) {
		assertEquals(SearchScreenActivity.class.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume, so the views exist before any of them are read.
		return Robolectric.buildActivity(SearchScreenActivity.class, intent).setup().get();
	}

	private static FMSClearableEditText field(SearchScreenActivity search) {
		return (FMSClearableEditText) search.findViewById(R.id.EditTextClerableSearch);
	}

	/** Types the text (each change of three characters or more starts a quick search). */
	private static void type(SearchScreenActivity search, String text) {
		// setText passes through the field's change handling, so a quick search may start here.
		field(search).setText(text);
		awaitSearch();
	}

	private static void pressSearch(SearchScreenActivity search) {
		// Acts as the keyboard's search key, which runs a full search.
		field(search).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		awaitSearch();
	}

	private static void awaitSearch() {
		// Waits up to 10 s for the state to leave Searching, then idles 200 ms so the finished
		// results reach the list.
		AppStart.until(() -> SearchManager.getInstance().getSearchingState() != SearchManager.SearchingState.Searching, 10000);
		AppStart.idle(200);
	}

	private static List<MOBLSearchResult> shown(SearchScreenActivity search) {
		List<MOBLSearchResult> results = new ArrayList<>();
		ListAdapter adapter = ((ListView) search.findViewById(R.id.list)).getAdapter();
		// A null adapter counts as no results, so shown is empty before any search has filled the
		// list.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			results.add((MOBLSearchResult) adapter.getItem(i));
		}
		return results;
	}

	@Test
	public void fullSearchListsTheBooksHitsSortedAndNoMatchSaysSo() {
		SearchScreenActivity search = openFromTheLibrary();
		type(search, "pregnancy");
		pressSearch(search);

		List<MOBLSearchResult> results = shown(search);
		assertFalse(results.isEmpty());
		List<MOBLSearchResult> sorted = new ArrayList<>(results);
		// MOBLSearchResult is Comparable, and the list must already be in that natural order.
		Collections.sort(sorted);
		assertEquals(sorted, results);
		ListView list = (ListView) search.findViewById(R.id.list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(results.get(0).text(), ((TextView) row.findViewById(R.id.title)).getText().toString());
		// The subtitle names the book the hit came from.
		assertEquals("Practice Book", ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());

		type(search, "zebra");
		pressSearch(search);
		assertTrue(shown(search).isEmpty());
		// An empty full search also reports itself with a toast.
		assertEquals("No matches", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void digitsAreSearchedForAndFoundInASectionsText() {
		SearchScreenActivity search = openFromTheLibrary();
		// "140" starts only a quick search, which lists nothing; the full search then finds
		// exactly one section.
		type(search, "140");
		assertTrue(shown(search).isEmpty());
		pressSearch(search);
		assertEquals(1, shown(search).size());
		assertEquals("Hypertension in Pregnancy", shown(search).get(0).text());
	}

	@Test
	public void quickSearchShowsTheSearchForRowWhichStartsAFullSearch() {
		SearchScreenActivity search = openFromTheLibrary();
		// Two characters are too few for a quick search, so no search-for row appears.
		type(search, "an");
		LinearLayout searchFor = (LinearLayout) search.findViewById(R.id.quickSearchSearchForContainer);
		assertEquals(0, searchFor.getChildCount());

		type(search, "anemia");
		assertEquals(View.VISIBLE, searchFor.getVisibility());
		assertEquals(1, searchFor.getChildCount());
		assertEquals("anemia", ((TextView) searchFor.getChildAt(0).findViewById(R.id.tv_term)).getText().toString());
		assertEquals("Go to", ((TextView) search.findViewById(R.id.quickSearchTextLabel)).getText().toString());
		// The term in place stays a quick one until the row is clicked.
		assertEquals(MOBLSearchTerm.SearchType.SearchTypeQuick, SearchManager.getInstance().searchTerm().searchType());

		searchFor.getChildAt(0).performClick();
		awaitSearch();
		assertEquals(MOBLSearchTerm.SearchType.SearchTypeAll, SearchManager.getInstance().searchTerm().searchType());
		assertEquals("Search results", ((TextView) search.findViewById(R.id.quickSearchTextLabel)).getText().toString());
		assertEquals(View.GONE, searchFor.getVisibility());
		assertFalse(shown(search).isEmpty());
	}

	@Test
	public void aSearchUrlHandedToTheLauncherSearchesItsFirstPathSegment() {
		ActivityController<Activity> launcher = AppStart.start();
		launcher.newIntent(new Intent().putExtra("dataString", "acog://search/pressure/more"));
		SearchScreenActivity search = show(AppStart.startedActivity(5000));
		awaitSearch();
		// with quick search on, the term put in the field starts a quick search as well
		assertEquals("pressure", field(search).getText().toString());
		LinearLayout searchFor = (LinearLayout) search.findViewById(R.id.quickSearchSearchForContainer);
		// The search-for row starts the full search, as it does in the quick-search test.
		searchFor.getChildAt(0).performClick();
		awaitSearch();
		assertEquals("pressure", SearchManager.getInstance().searchTerm().searchString());
		assertFalse(shown(search).isEmpty());
	}

	@Test
	public void aResultOpensTheBookAtTheHitAndCloseLeaves() {
		SearchScreenActivity search = openFromTheLibrary();
		type(search, "iron");
		pressSearch(search);
		MOBLSearchResult hit = shown(search).get(0);

		ListView list = (ListView) search.findViewById(R.id.list);
		// Clicks the first row with a freshly built view; the reader's intent must carry the hit's
		// docref and the typed term.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent reader = AppStart.startedActivity(10000);
		assertNotNull(reader);
		assertEquals(vReaderPhoneActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(((pelsaTra_2.VR2SearchResult) hit).docref, reader.getStringExtra("docref"));
		assertEquals("iron", reader.getStringExtra("searchTerm"));

		// Close finishes the screen and leaves SearchManager not searching.
		search.findViewById(R.id.buttonClose).performClick();
		assertTrue(search.isFinishing());
		assertEquals(SearchManager.SearchingState.NotSearching, SearchManager.getInstance().getSearchingState());
	}

	@Test
	public void aSearchThatEndsWhileTheScreenIsAwayIsShownOnReturn() {
		LibraryActivity library = AppStart.library(AppStart.start().get());
		library.findViewById(R.id.searchQuickButton).performClick();
		ActivityController<SearchScreenActivity> screen = Robolectric.buildActivity(SearchScreenActivity.class,
				AppStart.startedActivity(5000)).setup();
		SearchScreenActivity search = screen.get();
		type(search, "pregnancy");
		field(search).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The screen is paused and stopped while the full search is still running, so the search
		// ends with the screen away.
		screen.pause().stop();
		awaitSearch();
		// On restart and resume, the screen must show the results of the search that ended.
		screen.restart().resume();
		AppStart.idle(200);
		assertFalse(shown(search).isEmpty());
	}

	/** The container mode in which the search screen shows its category filter bar. */
	@Implements(MOBL.class)
	public static class RainierContainer {
		/**
		 * Replaces MOBL.moblMode so every caller sees the Rainier container mode.
		 */
		@Implementation
		public static MOBL.MOBLMode moblMode() {
			return MOBL.MOBLMode.MOBLModeRainierContainer;
		}
	}

	/**
	 * The shadow applies to this test only, and MOBL must be listed as instrumented for its static
	 * method to be replaced.
	 */
	@Test
	@Config(shadows = RainierContainer.class, instrumentedPackages = "com.zalnolin.mobl.MOBL")
	public void theFilterBarLimitsResultsToACategory() {
		SearchScreenActivity search = openFromTheLibrary();
		type(search, "pregnancy");
		pressSearch(search);
		int all = shown(search).size();
		assertTrue(all > 0);

		LinearLayout bar = (LinearLayout) search.findViewById(R.id.searchFilterContainer);
		assertEquals(View.VISIBLE, bar.getVisibility());
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < bar.getChildCount(); i++) {
			labels.add(((Button) bar.getChildAt(i)).getText().toString());
		}
		assertEquals(List.of("All", "Calculators", "Reference"), labels);

		// For this term Calculators leaves the list empty, and the chosen filter's button becomes
		// disabled.
		bar.getChildAt(1).performClick();
		AppStart.idle(200);
		assertTrue(shown(search).isEmpty());
		assertFalse(bar.getChildAt(1).isEnabled());

		// Reference holds every hit for pregnancy, so its count equals the unfiltered one, as
		// All's does.
		bar.getChildAt(2).performClick();
		AppStart.idle(200);
		assertEquals(all, shown(search).size());

		bar.getChildAt(0).performClick();
		AppStart.idle(200);
		assertEquals(all, shown(search).size());
	}
}
