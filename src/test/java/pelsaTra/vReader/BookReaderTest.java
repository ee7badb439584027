/*
 * Robolectric tests that drive the sample book through the vReader activities, starting from the
 * Library launcher. openBook taps the book's cell and builds whichever reader class the launch
 * intent names, so the screen qualifier decides between the phone and tablet readers. The helpers
 * find list rows by the first text in each row, read what the document WebView last loaded as data
 * or by URL, choose items in the latest AlertDialog, and pass link URLs to the WebView's client.
 * Most steps idle through AppStart afterwards so that posted work settles. The tests cover
 * navigation, in-book and whole-book search, bookmarks, notes, the calculator, sharing and
 * printing, restarts, and a copied book whose Info.plist flags have been changed.
 */
package pelsaTra.vReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnolin.mobl.MOBLBookmark;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentLaunchMethodSearchResult;
import com.zalnolin.mobl.MOBLSearchResult;
import com.zalnolin.mobl.MOBLSearchTerm;
import com.zalnolin.mobl.search.SearchManager;
import com.zalnolin.mobl.target.BaseTargetFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.zalvatec.component.vreader.R;

import host.AppStart;
import pelsaTra.iface.vReader.CalculatorEngine;
import pelsaTra.iface.vReader.CalculatorParams;
import pelsaTra.vReader.Activities.vReaderActivity;
import pelsaTra.vReader.Activities.vReaderPhoneActivity;
import pelsaTra.vReader.Activities.vReaderTabletActivity;
import pelsaTra.vReader.Activities.vReaderTabletSeparateSectionsActivity;
import pelsaTra.vReader.fragments.ModuleFragment;
import pelsaTra.vReader.fragments.VR2TabletBlankFragment;

/**
 * The sample book (assets/components/Book) opened from its cell in the Library grid.
 */
@RunWith(RobolectricTestRunner.class)
public class BookReaderTest {

	@After
	public void endProcess() {
		// This process ends here: a launch left waiting, or a search, goes with it.
		BaseTargetFactory.getInstance().destroy();
		SearchManager.destroy();
	}

	/** Starts the app, taps the book's cell and shows the reader the launch started. */
	static vReaderActivity openBook(ActivityController<Activity> launcher) {
		// The launcher's activity is handed to AppStart.library, the cell is found by the book's
		// title, and the intent the tap started goes to show, which fails on null.
		return show(AppStart.tap(AppStart.library(launcher.get()), "Practice Book"));
	}

	/** Opens Obstetrics, then its Anemia document: the page it shows. */
	static String anemia(vReaderActivity reader) {
		// This assumes the reader is at its module list. It taps the module, then the document in
		// that module's list, and returns the body page() reads.
		tap(reader, R.id.ListView01_moduleList, "Obstetrics");
		tap(reader, R.id.ListView01_Module, "Anemia");
		return page(reader);
	}

	/** Shows the reader a launch started. */
	static vReaderActivity show(Intent started) {
		assertNotNull("the launch started no reader", started);
		Class<? extends vReaderActivity> type;
		try {
			// The class named in the intent decides which reader is built, for example
			// vReaderTabletActivity under xlarge-land. asSubclass throws ClassCastException if the
			// class is not a vReaderActivity.
			type = Class.forName(started.getComponent().getClassName()).asSubclass(vReaderActivity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		vReaderActivity reader = Robolectric.buildActivity(type, started).setup().get();
		// The idle lets the reader's first posted loads run before callers look at its views.
		AppStart.idle(200);
		return reader;
	}

	/** The body of the page the document view shows, once its sections are there. */
	static String page(Activity reader) {
		WebView view = (WebView) reader.findViewById(R.id.Webview01_Document);
		// Waits for the document view to exist and to have had data loaded into it.
		AppStart.until(() -> view != null && shadowOf(view).getLastLoadDataWithBaseURL() != null, 5000);
		String data = shadowOf(view).getLastLoadDataWithBaseURL().data;
		// Keeping only the part from "<body" on drops the head and its scripts, so assertions
		// match document text alone.
		return data.substring(data.indexOf("<body"));
	}

	static String lastScript(Activity reader) {
		// The reader sends its scripts to the WebView as "javascript:" URLs, so the last URL
		// loaded is the last script run. It is null when nothing has been loaded by URL, which the
		// phone test checks after a document with no anchor.
		return shadowOf((WebView) reader.findViewById(R.id.Webview01_Document)).getLastLoadedUrl();
	}

	static String text(Activity reader, int id) {
		return ((TextView) reader.findViewById(id)).getText().toString();
	}

	/** Taps the row of the list that shows the label. */
	static void tap(Activity reader, int listId, String label) {
		// Each row is inflated fresh and matched on rowText, and only the first row whose text
		// equals the label is clicked. The AssertionError names the missing label.
		ListView list = (ListView) reader.findViewById(listId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (label.equals(rowText(row))) {
				shadowOf(list).performItemClick(i);
				AppStart.idle(200);
				return;
			}
		}
		throw new AssertionError("no row " + label + " in the list");
	}

	static String rowText(View row) {
		// A depth-first walk that returns the text of the first TextView it meets, even if that
		// text is empty. A view that is neither a TextView nor a ViewGroup skips the loop and
		// gives null.
		if (row instanceof TextView)
			return ((TextView) row).getText().toString();
		for (int i = 0; row instanceof ViewGroup && i < ((ViewGroup) row).getChildCount(); i++) {
			String text = rowText(((ViewGroup) row).getChildAt(i));
			if (text != null)
				return text;
		}
		return null;
	}

	static void chooseInDialog(int item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The item index counts from zero in the latest AlertDialog's list. In the share dialog
		// these tests use 0 for print and 1 for email.
		shadowOf(dialog.getListView()).performItemClick(item);
		AppStart.idle(200);
	}

	static void follow(Activity reader, String href) {
		WebView view = (WebView) reader.findViewById(R.id.Webview01_Document);
		// The href goes straight to the WebView client's shouldOverrideUrlLoading, the way a
		// tapped link would reach it, and the return value is ignored. Strings like
		// "link:link:tel:5550100" are passed through unchanged.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, href);
		AppStart.idle(200);
	}

	@Test
	public void phoneGoesFromTheModulesThroughIndexesToDocumentsAndBackToTheLibrary() {
		vReaderActivity reader = openBook(AppStart.start());
		assertTrue(reader instanceof vReaderPhoneActivity);

		ListView modules = (ListView) reader.findViewById(R.id.ListView01_moduleList);
		View firstRow = modules.getAdapter().getView(0, null, modules);
		// Rows are matched by their first text, and the module row is expected to carry an image
		// as well.
		assertEquals("Gynecology", rowText(firstRow));
		assertNotNull("module image", ((ImageView) firstRow.findViewById(R.id.ImageView01_moduleListList)).getDrawable());
		tap(reader, R.id.ListView01_moduleList, "Obstetrics");

		reader.indexesButton().performClick();
		// The indexes chooser lists the module's indexes. Item 1 must read "Drugs", and choosing
		// item 0 opens the list titled "Topics".
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Drugs", chooser.getListView().getAdapter().getItem(1));
		chooseInDialog(0);
		assertEquals("Topics", text(reader, R.id.TextView01_TitleBar));
		((TextView) reader.findViewById(R.id.EditText01_Module)).setText("hyp");
		// Typing "hyp" filters the index list down to one row. Typing "h" and then "" restores the
		// full list before tap() searches it for Anemia.
		assertEquals(1, ((ListView) reader.findViewById(R.id.ListView01_Module)).getAdapter().getCount());
		((TextView) reader.findViewById(R.id.EditText01_Module)).setText("h");
		((TextView) reader.findViewById(R.id.EditText01_Module)).setText("");

		tap(reader, R.id.ListView01_Module, "Anemia");
		String anemia = page(reader);
		// Section headings carry anchors named vr2s followed by a number; Treatment is vr2s1 and
		// Definition is vr2s0.
		assertTrue(anemia, anemia.contains("<a name=\"vr2s1\"></a>Treatment</h1>"));
		assertTrue(anemia, anemia.contains("Iron deficiency is the usual cause."));
		assertTrue(anemia, anemia.contains("src=\"file:///android_asset/components/Book/images/00001/01\""));
		assertEquals("Anemia in Pregnancy", text(reader, R.id.TextView01_TitleBar));

		follow(reader, "link:link:tel:5550100");
		// The tel link starts a chooser whose EXTRA_INTENT is the dial intent.
		assertEquals(Intent.ACTION_DIAL, ((Intent) shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// A numeric link opens another document, whose text about blood pressure is then checked.
		follow(reader, "link:link:16777218");
		assertTrue(page(reader).contains("Blood pressure of 140/90"));
		// An in-page anchor link is answered with a GoToAnc script, not a new load.
		follow(reader, "link:link:#Management");
		assertEquals("javascript:GoToAnc('vr2s1');", lastScript(reader));
		reader.sectionsButton().performClick();
		AppStart.idle(200);
		tap(reader, R.id.section_list, "Definition");
		// The section script arrives later than the tap, so it is waited for before being
		// asserted.
		AppStart.until(() -> "javascript:GoToAnc('vr2s0');".equals(lastScript(reader)), 2000);
		assertEquals("javascript:GoToAnc('vr2s0');", lastScript(reader));

		// Two backs bring the reader back to the index list, where the Hypertension row is tapped
		// next.
		reader.onBackPressed();
		reader.onBackPressed();
		AppStart.idle(200);
		tap(reader, R.id.ListView01_Module, "Hypertension");
		// This row has more than one target, so a dialog asks which to open. Item 1 is the Anemia
		// guideline, whose text is checked.
		assertEquals("Anemia in Pregnancy (Guideline)", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(1));
		chooseInDialog(1);
		assertTrue(page(reader).contains("Oral iron is the first treatment."));
		reader.onBackPressed();
		AppStart.idle(200);

		tap(reader, R.id.ListView01_Module, "Fetal heart (figure)");
		// A figure row loads an img tag pointing into the book's asset images instead of a text
		// document.
		ShadowWebView.LoadDataWithBaseURL image = shadowOf((WebView) reader.findViewById(R.id.Webview01_Document)).getLastLoadDataWithBaseURL();
		assertTrue(image.data, image.data.contains("<img src=\"file:///android_asset/components/Book/images/00001/01\""));
		reader.onBackPressed();
		AppStart.idle(200);

		// "Index of terms" opens a second list inside the module, from which Hypertension opens a
		// document with no anchor.
		tap(reader, R.id.ListView01_Module, "Index of terms");
		tap(reader, R.id.ListView01_Module, "Hypertension");
		assertTrue(page(reader).contains("Treat severe hypertension promptly."));
		// The 600 idle gives any late script time to arrive, so a null last URL proves none was
		// sent.
		AppStart.idle(600);
		assertNull("no anchor, no script", lastScript(reader));
		reader.onBackPressed();
		AppStart.idle(200);
		tap(reader, R.id.ListView01_Module, "Anemia");
		assertTrue(lastScript(reader), AppStart.until(() -> "javascript:GoToAnc('vr2s1');".equals(lastScript(reader)), 2000));

		// Four backs climb from the document past the module list and out of the book.
		for (int i = 0; i < 4; i++) {
			reader.onBackPressed();
			AppStart.idle(300);
		}
		assertTrue("back from the module list closes the book", reader.isFinishing());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletShowsTheIndexBesideTheDocumentAndItsSections() {
		vReaderActivity reader = openBook(AppStart.start());
		assertTrue(reader instanceof vReaderTabletActivity);
		// Before anything is opened, the tablet's right frame holds the blank fragment.
		assertTrue(reader.getSupportFragmentManager().findFragmentById(R.id.vreader_right_frame) instanceof VR2TabletBlankFragment);

		tap(reader, R.id.ListView01_moduleList, "Obstetrics");
		assertEquals("Topics", text(reader, R.id.left_frame_title));
		tap(reader, R.id.ListView01_Module, "Anemia");
		assertTrue(page(reader).contains("Iron deficiency is the usual cause."));
		// The search bar stays hidden when a document opens.
		assertEquals(View.GONE, reader.findViewById(R.id.bottom_bar_search_layout).getVisibility());
		AppStart.idle(300);
		assertEquals("Anemia in Pregnancy", text(reader, R.id.right_frame_title));
		// Once a document is shown, the left frame switches from the index to the document's
		// sections and its title changes to match.
		assertEquals("Sections", text(reader, R.id.left_frame_title));
		tap(reader, R.id.section_list, "Treatment");
		assertEquals("javascript:GoToAnc('vr2s1');", lastScript(reader));

		reader.onBackPressed();
		AppStart.idle(300);
		// One back returns the left frame to the module list, and two more finish the reader.
		assertTrue(reader.getSupportFragmentManager().findFragmentById(R.id.vreader_left_frame) instanceof ModuleFragment);
		reader.onBackPressed();
		reader.onBackPressed();
		assertTrue(reader.isFinishing());
	}

	@Test
	public void aRestartedReaderShowsTheDocumentsItLeftOpen() {
		ActivityController<Activity> launcher = AppStart.start();
		vReaderActivity reader = openBook(launcher);
		anemia(reader);
		AppStart.idle(300);
		// The Library button finishes the reader. The book is then opened again through the
		// launcher after AppStart.restart.
		reader.findViewById(R.id.ImageButtonLibrary).performClick();
		assertTrue(reader.isFinishing());

		reader = openBook(AppStart.restart(launcher));
		// The reopened reader must show the document it was on, and one back must land on the
		// "Topics" index, so its place in the navigation comes back too.
		assertTrue(page(reader).contains("Iron deficiency is the usual cause."));
		reader.onBackPressed();
		AppStart.idle(200);
		assertEquals("Topics", text(reader, R.id.TextView01_TitleBar));
	}

	@Test
	public void bookSearchFindsWordsInTheConcordanceAndOpensAHitHighlighted() {
		ActivityController<Activity> launcher = AppStart.start();
		SearchManager search = SearchManager.getInstance();
		// The search runs through SearchManager directly, without any reader open, and is polled
		// until it reports SearchCompleate.
		search.startSearchTask(new MOBLSearchTerm("pregnancy", MOBLSearchTerm.SearchType.SearchTypeAny, MOBLSearchTerm.SearchStrategy.SearchStrategyDefault));
		AppStart.until(() -> search.getSearchingState() == SearchManager.SearchingState.SearchCompleate, 10000);
		List<MOBLSearchResult> hits = search.getSearchResultItems();
		// The assertions expect three hits ordered by weight, highest first: 1001, 1000 and 1.
		assertEquals(3, hits.size());
		assertEquals("Anemia in Pregnancy", hits.get(0).text());
		assertEquals(1001.0, hits.get(0).weight(), 0.001);
		assertEquals(1000.0, hits.get(1).weight(), 0.001);
		// a word only in a section's text
		assertEquals("Methods for Estimating the Due Date", hits.get(2).text());
		assertEquals(1.0, hits.get(2).weight(), 0.001);

		// Launching with the search-result method opens the hit's document, and the reader is
		// expected to highlight the term with a script.
		BaseTargetFactory.getInstance().getComponentLoader().launchComponent(hits.get(0).component(),
				new MOBLComponentLaunchMethodSearchResult(hits.get(0)), AppStart.library(launcher.get()));
		// The launch happens outside a tap, so the started intent is fetched with
		// AppStart.startedActivity.
		vReaderActivity reader = show(AppStart.startedActivity(10000));
		assertTrue(page(reader).contains("Iron deficiency is the usual cause."));
		AppStart.until(() -> "javascript:highlightSearchTerms('pregnancy');".equals(lastScript(reader)), 2000);
		assertEquals("javascript:highlightSearchTerms('pregnancy');", lastScript(reader));
	}

	@Test
	public void inDocumentSearchBookmarksAndNotes() {
		ActivityController<Activity> launcher = AppStart.start();
		vReaderActivity reader = openBook(launcher);
		anemia(reader);

		reader.sectionsButton().performClick();
		AppStart.idle(200);
		EditText box = (EditText) reader.findViewById(R.id.vreader_sections_search_text);
		box.setText("iron");
		// The search runs on the keyboard's search action, not as the text changes.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppStart.until(() -> reader.findViewById(R.id.vreader_search_count) != null && "1/2".equals(text(reader, R.id.vreader_search_count)), 3000);
		assertEquals(View.VISIBLE, reader.findViewById(R.id.bottom_bar_search_layout).getVisibility());
		// The counter reads hit number over total. goToSearchHit counts from zero, so "1/2" goes
		// with goToSearchHit(0).
		assertEquals("1/2", text(reader, R.id.vreader_search_count));
		assertEquals("javascript:goToSearchHit(0);", lastScript(reader));
		reader.findViewById(R.id.vreader_search_next).performClick();
		assertEquals("2/2", text(reader, R.id.vreader_search_count));
		assertEquals("javascript:goToSearchHit(1);", lastScript(reader));
		reader.findViewById(R.id.vreader_search_close).performClick();
		assertEquals(View.GONE, reader.findViewById(R.id.bottom_bar_search_layout).getVisibility());
		// Closing the search hides its bar and clears the highlighting by sending an empty term.
		assertEquals("javascript:highlightSearchTerms('');", lastScript(reader));

		// The bookmark is added for the open document, then the bookmarks list is opened and its
		// entry is tapped by the document's title.
		reader.bookmarkButton().performClick();
		reader.openBookmarksButton().performClick();
		AppStart.idle(200);
		tap(reader, R.id.ListViewBookmarks, "Anemia in Pregnancy");
		assertTrue(page(reader).contains("Iron deficiency is the usual cause."));
		reader.onBackPressed();
		AppStart.idle(200);
		// After back, Done closes the bookmarks, and the document's toolbar and title must be
		// showing again.
		reader.findViewById(R.id.ImageButtonDone).performClick();
		AppStart.idle(200);
		assertEquals(View.VISIBLE, reader.bottomToolbar().getVisibility());
		assertEquals("Anemia in Pregnancy", text(reader, R.id.TextView01_TitleBar));

		reader.notesButton().performClick();
		AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(editor).getView()).setText("Check ferritin");
		editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStart.idle(100);
		assertEquals(R.drawable.notes_full, shadowOf(reader.notesButton().getDrawable()).getCreatedFromResId());
		reader.findViewById(R.id.ImageButtonLibrary).performClick();

		// The book is reopened through the same launcher, and the note must be back both in the
		// icon and in the editor.
		vReaderActivity reopened = openBook(launcher);
		page(reopened);
		assertEquals(R.drawable.notes_full, shadowOf(reopened.notesButton().getDrawable()).getCreatedFromResId());
		reopened.notesButton().performClick();
		assertEquals("Check ferritin", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
	}

	/** Edit boxes of the calculator on screen, in layout order. */
	static List<EditText> calculatorEdits(Activity reader) {
		// Only direct children of the layout are collected, so an EditText nested deeper would not
		// be in the list.
		ViewGroup layout = (ViewGroup) reader.findViewById(R.id.vreader_calculator_layout);
		List<EditText> edits = new ArrayList<>();
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof EditText)
				edits.add((EditText) layout.getChildAt(i));
		return edits;
	}

	static String calculatorOutput(Activity reader) {
		ViewGroup layout = (ViewGroup) reader.findViewById(R.id.vreader_calculator_layout);
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof WebView) {
				String data = shadowOf((WebView) layout.getChildAt(i)).getLastLoadDataWithBaseURL().data;
				// Math.max turns a missing "<body" (index -1) into 0, so the whole data is
				// returned. After a clear, for example, "" comes back as "".
				return data.substring(Math.max(0, data.indexOf("<body")));
			}
		return null;
	}

	/** The calculator's button that shows the text (a list box or a unit). */
	static View calculatorButton(Activity reader, String text) {
		ViewGroup layout = (ViewGroup) reader.findViewById(R.id.vreader_calculator_layout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			// findViewById looks at the child itself as well as its descendants. The first child
			// whose vreader_tv label matches is returned.
			TextView label = (TextView) layout.getChildAt(i).findViewById(R.id.vreader_tv);
			if (label != null && label.getText().toString().equals(text))
				return layout.getChildAt(i);
		}
		throw new AssertionError("no button " + text);
	}

	static void enter(EditText edit, String value) {
		edit.setText(value);
		// The calculator works on the done action, so setText on its own would leave the output
		// unchanged.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	@Test
	public void aBookmarkWithoutATitleKeepsTheBookmarksAddedAfterIt() {
		// The sample book, fetched by its identifier without opening any reader.
		MOBLComponent book = BaseTargetFactory.getInstance().componentManager().componentWithIdentifier("8E7D6C5B-4A39-4281-9706-F5E4D3C2B105");
		// A bookmark with a null title goes first, and the titled one added after it must also be
		// listed, giving two.
		book.addBookmarkWithTitleAndLocation(null, Collections.singletonMap("docRef", "untitled"));
		book.addBookmarkWithTitleAndLocation("Anemia in Pregnancy", Collections.singletonMap("docRef", "anemia"));
		assertEquals(2, MOBLBookmark.getBookmarksForComponentId(book.identifier(), MOBLBookmark.SORT_BY_DATE).size());
	}

	@Test
	public void calculatorComputesFromItsInputsKeepsThemAndClears() {
		vReaderActivity reader = openBook(AppStart.start());
		tap(reader, R.id.ListView01_moduleList, "Obstetrics");
		tap(reader, R.id.ListView01_Module, "Body mass index");
		List<EditText> edits = calculatorEdits(reader);
		enter(edits.get(0), "70");
		enter(edits.get(1), "170");
		// 70 over 1.70 squared is 70 / 2.89 = 24.22, shown as "BMI 24.2".
		assertTrue(calculatorOutput(reader), calculatorOutput(reader).contains("BMI 24.2"));

		// The weight's unit button is the child that directly follows the weight EditText in its
		// parent.
		View weightUnit = (View) ((ViewGroup) edits.get(0).getParent()).getChildAt(((ViewGroup) edits.get(0).getParent()).indexOfChild(edits.get(0)) + 1);
		weightUnit.performClick();
		chooseInDialog(0);
		// Item 0 turns 70 into pounds: 70 × 0.4536 = 31.75 kg, and 31.75 / 2.89 = 10.99, shown as
		// 11.0.
		assertTrue(calculatorOutput(reader), calculatorOutput(reader).contains("BMI 11.0"));
		enter(edits.get(0), "154");
		// 154 lb is 69.85 kg, and 69.85 / 2.89 = 24.17, back to 24.2.
		assertTrue(calculatorOutput(reader), calculatorOutput(reader).contains("BMI 24.2</b> kg/m&sup2;<br/>Normal weight<br/>Recommended gain in pregnancy: 25&ndash;35 lb"));
		ViewGroup layout = (ViewGroup) reader.findViewById(R.id.vreader_calculator_layout);
		// Every check box directly in the layout is clicked once.
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof CheckBox)
				layout.getChildAt(i).performClick();
		assertTrue(calculatorOutput(reader), calculatorOutput(reader).contains("Overweight<br/>Recommended gain in pregnancy: 15&ndash;25 lb"));
		calculatorButton(reader, "Singleton").performClick();
		// Item 1 of the list box changes the recommended gain range, here to 31–50 lb.
		chooseInDialog(1);
		assertTrue(calculatorOutput(reader), calculatorOutput(reader).contains("Overweight<br/>Recommended gain in pregnancy: 31&ndash;50 lb"));

		reader.onBackPressed();
		AppStart.idle(200);
		tap(reader, R.id.ListView01_Module, "Body mass index");
		// Coming back to the calculator keeps both entries and the pounds unit, since the BMI is
		// still 24.2 from 154.
		assertEquals("154", calculatorEdits(reader).get(0).getText().toString());
		assertEquals("170", calculatorEdits(reader).get(1).getText().toString());
		// the check box keeps no value, the list box its item
		assertTrue(calculatorOutput(reader), calculatorOutput(reader).contains("BMI 24.2</b> kg/m&sup2;<br/>Normal weight<br/>Recommended gain in pregnancy: 37&ndash;54 lb"));

		// The clear empties both edits and the output. After reopening, the weight is still empty
		// and calculatorButton throws unless a button reads "Singleton".
		reader.clearButton().performClick();
		assertEquals("", calculatorEdits(reader).get(0).getText().toString());
		assertEquals("", calculatorEdits(reader).get(1).getText().toString());
		assertEquals("", calculatorOutput(reader));
		reader.onBackPressed();
		AppStart.idle(200);
		tap(reader, R.id.ListView01_Module, "Body mass index");
		assertEquals("", calculatorEdits(reader).get(0).getText().toString());
		calculatorButton(reader, "Singleton");
	}

	@Test
	public void aDocumentsCalculatorButtonOpensTheCalculator() {
		vReaderActivity reader = openBook(AppStart.start());
		tap(reader, R.id.ListView01_moduleList, "Obstetrics");
		tap(reader, R.id.ListView01_Module, "Index of terms");
		tap(reader, R.id.ListView01_Module, "Hypertension");
		ViewGroup documentView = (ViewGroup) reader.findViewById(R.id.Webview01_Document).getParent();
		// The document's calculator button is taken as the last child of the WebView's parent.
		ImageView calculatorButton = (ImageView) documentView.getChildAt(documentView.getChildCount() - 1);
		assertNotNull("the reference's icon", calculatorButton.getDrawable());
		calculatorButton.performClick();
		AppStart.idle(200);
		// A count of two edits shows the calculator opened.
		assertEquals(2, calculatorEdits(reader).size());
	}

	@Test
	public void bodyMassIndexNeedsOnlyWeightAndHeight() {
		// Four parameters are set in index order from the array. The result must give the same
		// 24.2 as the screen, since 70 / 1.70² = 24.22.
		CalculatorParams weightAndHeight = new CalculatorParams(4);
		for (int i = 0; i < 4; i++)
			weightAndHeight.setParam(i, new Double[] { 70.0, 1.0, 170.0, 1.0 }[i]);
		assertTrue(CalculatorEngine.runCalculatorProgram(CalculatorEngine.fnBodyMassIndex, weightAndHeight).contains("BMI 24.2</b> kg/m&sup2;<br/>Normal weight"));
	}

	@Test
	public void calculatorKeepsAFractionalWeightAndForgetsAClearedOne() {
		vReaderActivity reader = openBook(AppStart.start());
		tap(reader, R.id.ListView01_moduleList, "Obstetrics");
		tap(reader, R.id.ListView01_Module, "Body mass index");
		// The fractional value must come back exactly as typed.
		enter(calculatorEdits(reader).get(0), "70.5");
		reader.onBackPressed();
		AppStart.idle(200);
		tap(reader, R.id.ListView01_Module, "Body mass index");
		assertEquals("70.5", calculatorEdits(reader).get(0).getText().toString());

		// Clearing the value and leaving must also be kept, so the box comes back empty rather
		// than with 70.5.
		enter(calculatorEdits(reader).get(0), "");
		reader.onBackPressed();
		AppStart.idle(200);
		tap(reader, R.id.ListView01_Module, "Body mass index");
		assertEquals("", calculatorEdits(reader).get(0).getText().toString());
	}

	/** The print spooler the host would start: keeps the jobs handed to PrintManager. */
	@Implements(PrintManager.class)
	public static class ShadowPrintManager {
		/**
		 * A static list shared by every test that installs this shadow, which is why the print
		 * test clears it first.
		 */
		static final List<String> jobs = new ArrayList<>();

		@Implementation
		protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
			// Only the job's name is kept. No print job object is returned.
			jobs.add(name);
			return null;
		}
	}

	@Test
	@Config(shadows = ShadowPrintManager.class)
	public void documentsAreSharedByEmailAsAZipAndByPrint() throws Exception {
		ShadowPrintManager.jobs.clear();
		vReaderActivity reader = openBook(AppStart.start());
		anemia(reader);

		reader.shareButton().performClick();
		// Item 1 is email. The reader starts a chooser whose EXTRA_INTENT is a send intent with
		// the zip in the cache's shareable folder as its stream.
		chooseInDialog(1);
		AppStart.until(() -> shadowOf(reader).peekNextStartedActivity() != null, 5000);
		Intent email = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("content://zalnorix.acog.activity.fileprovider/shareable/Anemia_in_Pregnancy.zip",
				email.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		List<String> entries = new ArrayList<>();
		// The zip's entries sit under a folder named after the document, with the page and its
		// images.
		try (ZipFile zip = new ZipFile(new File(reader.getCacheDir(), "shareable/Anemia_in_Pregnancy.zip"))) {
			Collections.list(zip.entries()).forEach(entry -> entries.add(entry.getName()));
		}
		assertTrue(entries.toString(), entries.contains("/Anemia_in_Pregnancy/Anemia_in_Pregnancy.html"));
		assertTrue(entries.toString(), entries.contains("/Anemia_in_Pregnancy/images/134217793"));

		reader.shareButton().performClick();
		// Item 0 is print, and the job is named after the document with ".pdf" appended.
		chooseInDialog(0);
		AppStart.until(() -> !ShadowPrintManager.jobs.isEmpty(), 5000);
		assertEquals("Anemia in Pregnancy.pdf", ShadowPrintManager.jobs.get(0));

		reader.onBackPressed();
		AppStart.idle(200);
		tap(reader, R.id.ListView01_Module, "Fetal heart (figure)");
		reader.shareButton().performClick();
		chooseInDialog(1);
		// Sharing a figure by email sends a PNG file, and the test expects it to be exactly 99
		// bytes.
		Intent image = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", image.getType());
		assertEquals(99, new File(reader.getCacheDir(), "shareable/08000041.png").length());
		reader.shareButton().performClick();
		chooseInDialog(0);
		assertEquals("Fetal Heart", ShadowPrintManager.jobs.get(1));

		// With no active network, printing shows an error dialog whose title is
		// print_intenret_error. The job count staying at 2 shows nothing was printed.
		shadowOf((ConnectivityManager) reader.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		reader.shareButton().performClick();
		chooseInDialog(0);
		assertEquals(reader.getString(R.string.print_intenret_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(2, ShadowPrintManager.jobs.size());
	}

	/** Copies the asset folder (or file) to the file. */
	static void copyAssets(AssetManager assets, String from, File to) throws IOException {
		// AssetManager.list gives an empty array for a file, so that case is copied with
		// Files.copy, which fails if the target already exists. Folders recurse, rebuilding the
		// same tree under the target.
		String[] names = assets.list(from);
		if (names.length == 0) {
			to.getParentFile().mkdirs();
			try (InputStream in = assets.open(from)) {
				Files.copy(in, to.toPath());
			}
		}
		for (String name : names)
			copyAssets(assets, from + "/" + name, new File(to, name));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void anInstalledBookWithSeparateSectionsAndOldStyleSectionsOpensOnATablet() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File bundle = new File(app.getFilesDir(), "components/OldBook");
		copyAssets(app.getAssets(), "components/Book", bundle);
		File plist = new File(bundle, "Info.plist");
		// The copy gets its own identifier and title, so it stands as a separate component beside
		// the bundled book. String.replace changes every occurrence, so both flag keys go into
		// each <dict> of the plist.
		Files.write(plist.toPath(), new String(Files.readAllBytes(plist.toPath()), StandardCharsets.UTF_8)
				.replace("8E7D6C5B-4A39-4281-9706-F5E4D3C2B105", "8E7D6C5B-4A39-4281-9706-F5E4D3C2B1FF")
				.replace("Practice Book", "Old Style Book")
				.replace("<dict>", "<dict><key>vReader-SectionOldStyle</key><true/><key>vReader-SeparateSections</key><true/>")
				.getBytes(StandardCharsets.UTF_8));

		// The app's scan of the installed components runs at its start.
		ActivityController<Activity> launcher = AppStart.restart(AppStart.start());
		vReaderActivity reader = show(AppStart.tap(AppStart.library(launcher.get()), "Old Style Book"));
		// With both flags set, the tablet launch builds the separate-sections reader.
		assertTrue(reader instanceof vReaderTabletSeparateSectionsActivity);
		String anemia = anemia(reader);
		// The old-style section markup has a vr2x click handler and a named anchor per heading,
		// yet choosing a section still sends GoToAnc with the vr2s number.
		assertTrue(anemia, anemia.contains("onclick=\"javascript:vr2x(1);\"><a name=\"Treatment\" ></a>"));
		assertTrue(anemia, anemia.contains("id=\"vr2s0\" onclick=\"javascript:toggleBars();\"><p>Anemia is common in pregnancy."));
		assertEquals(View.GONE, reader.findViewById(R.id.bottom_bar_search_layout).getVisibility());
		tap(reader, R.id.section_list, "Treatment");
		assertEquals("javascript:GoToAnc('vr2s1');", lastScript(reader));
	}
}
