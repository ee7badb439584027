/*
 * Tests the Immunizations component under Robolectric against a local stub server that serves an
 * immunizations.json feed, started before and stopped after each test. The grid screen fills nine
 * captions from the feed's chapters. Each test taps tiles, builds whatever activity the tap
 * started and follows lists, pages, PDFs, links and calculators from there. A chapter index such
 * as LAWS or ALERT selects a caption view and, in the offline test, the same chapter in the cached
 * JSON. That test shows the grid falling back to the cached copy and, once that is deleted, to the
 * copy bundled with the app.
 */
package org.zalvatec.component.immunizations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalnolin.jreader.pdf.ShadowPdfProcessor;
import com.zalnolin.jreader.views.ReaderView;
import com.zalnolin.mobl.pdf.JReaderSimpleListActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import host.AppStart;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.zalvatec.absmodel.target.AbsTargetFactory;
import org.zalvatec.absmodel.ui.activity.WebComponentActivity;
import org.zalvatec.component.immunizations.comp.immunisation_component.Immunisation;
import org.zalvatec.component.immunizations.comp.immunisation_component.ImmunisationPdfView;
import org.zalvatec.component.immunizations.comp.immunisation_component.Immunisation_Calculation;
import org.zalvatec.component.immunizations.comp.immunisation_component.Immunisation_CalculationForTabs;
import org.zalvatec.component.immunizations.comp.immunisation_component.Immunisation_Choose_CC;
import org.zalvatec.component.immunizations.comp.immunisation_component.Immunisation_Html_List;
import org.zalvatec.component.immunizations.comp.immunisation_component.Immunisation_Html_view;

import servers.ContentFeedService;
import servers.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfProcessor.class)
public class ImmunizationsTest {
    /**
     * Caption views in feed chapter order; the view names do not match their text, e.g.
     * textView_for_preg shows "Profile" and textView_by_prof shows "Pregnancy".
     */
    private static final int[] CAPTIONS = {R.id.textView_by_age, R.id.textView_for_preg, R.id.textView_by_prof,
            R.id.textView_by_type, R.id.textView_laws_regs, R.id.textView_readTools, R.id.textView_faqs,
            R.id.textView_resourc, R.id.textView_alert};
    /**
     * Indexes into CAPTIONS and into the feed's chapters array, in the order the captions
     * assertion shows.
     */
    private static final int AGE = 0, PROFILE = 1, PREGNANCY = 2, TYPE = 3, LAWS = 4, CHILDREN = 5, FAQS = 6, SCHEDULE = 7, ALERT = 8;
    /**
     * Registered with StubServer under "immunizations", the same path segment the localhost URLs
     * below use.
     */
    private final ContentFeedService feed = new ContentFeedService("immunizations", "immunizations.json");

    @Before
    public void startServer() throws Exception {
        StubServer.register("immunizations", feed);
        StubServer.start();
    }

    @After
    public void stopServer() throws Exception {
        StubServer.stop();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Fails the test when AppStart.until gives up on the condition, with 5000 as the limit.
        assertTrue(AppStart.until(condition, 5000));
    }

    private static Immunisation openGrid() throws Exception {
        Immunisation grid = Robolectric.buildActivity(Immunisation.class, AppStart.open("Immunizations")).setup().get();
        // The grid fills asynchronously; a non-empty alert caption is taken as the sign that the
        // feed has been applied.
        waitFor(() -> ((TextView) grid.findViewById(R.id.textView_alert)).getText().length() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the grid's layout pass
        return grid;
    }

    private static String captions(Activity grid) {
        List<String> captions = new ArrayList<>();
        for (int id : CAPTIONS) {
            captions.add(((TextView) grid.findViewById(id)).getText().toString());
        }
        return String.join("|", captions);
    }

    /** Taps tile i and starts the screen it opens; destroy() stands for leaving it with Back. */
    private static <T extends Activity> ActivityController<T> openTile(Activity grid, int tile, Class<T> screen) {
        ((ViewGroup) grid.findViewById(CAPTIONS[tile]).getParent()).getChildAt(0).performClick();
        // The tap goes to the first child of the caption's parent, the tile's tap target, and the
        // started intent is built into the screen; the controller is returned so the test can
        // destroy it.
        return Robolectric.buildActivity(screen, shadowOf(grid).getNextStartedActivity()).setup();
    }

    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Checking the started class first makes a wrong route fail here rather than at a later
        // cast.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String texts(ViewGroup rows, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Every child must hold a TextView with this id; an empty container gives "".
            texts.add(((TextView) rows.getChildAt(i).findViewById(id)).getText().toString());
        }
        return String.join("|", texts);
    }

    private static String recommended(Activity calculator) {
        return texts(calculator.findViewById(R.id.rec_container), R.id.title);
    }

    private static View row(ViewGroup rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Returns the first row whose leading text, as found by textIn, equals the given text.
            if (rows.getChildAt(i).toString().length() > 0 && text.equals(textIn(rows.getChildAt(i)))) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static String textIn(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        // Descends through first children only: a TextView yields its text, and an empty group
        // yields null because getChildAt(0) returns null.
        return view instanceof ViewGroup ? textIn(((ViewGroup) view).getChildAt(0)) : null;
    }

    private static ReaderView readerIn(View view) {
        // Depth-first search that returns the first ReaderView found and does not look inside one.
        if (view instanceof ViewGroup && !(view instanceof ReaderView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ReaderView found = readerIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return view instanceof ReaderView ? (ReaderView) view : null;
    }

    private static void selectAge(Immunisation_Calculation calculator, String range) {
        Spinner ages = calculator.findViewById(R.id.spinnerAge);
        for (int i = 0; i < ages.getCount(); i++) {
            // Matches on the spinner item's value; with no match the selection is unchanged, and
            // with duplicates the last match wins.
            if (range.equals(ages.getItemAtPosition(i))) {
                ages.setSelection(i);
            }
        }
        // The selection listener runs from the looper, so it is idled before recommendations are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String loadedHtml(Activity page, int webViewId) {
        // Reads the HTML passed to loadDataWithBaseURL, which is how these screens render their
        // pages.
        return shadowOf((WebView) page.findViewById(webViewId)).getLastLoadDataWithBaseURL().data;
    }

    private static Intent followLink(WebView page, String url) throws InterruptedException {
        // Calls the page's WebViewClient directly, as a link tap would, then waits until an
        // activity start is recorded.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        Activity activity = (Activity) page.getContext();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Dial and mail links come wrapped in a chooser; the inner intent is returned so callers
        // check the same fields either way.
        return Intent.ACTION_CHOOSER.equals(started.getAction()) ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
    }

    @Test
    public void chaptersOpenPagesPdfsLinksAndTheAlert() throws Exception {
        Immunisation grid = openGrid();
        assertEquals("Age|Profile|Pregnancy|Vaccines|Laws|Children|New FAQs|Schedule|Alert", captions(grid));

        Immunisation_Html_List laws = openTile(grid, LAWS, Immunisation_Html_List.class).get();
        ListView entries = laws.findViewById(R.id.laws_egs_list);
        assertEquals("Overview", entries.getAdapter().getItem(0));
        // Entry 0 is an HTML page rendered from the feed's markup.
        entries.performItemClick(entries.getAdapter().getView(0, null, entries), 0, 0);
        Immunisation_Html_view overview = next(laws, Immunisation_Html_view.class);
        assertEquals("<html><body><h2>Laws and regulations</h2><p>State laws set which vaccines schools and employers require.</p></body></html>",
                loadedHtml(overview, R.id.imun_webView));

        // Entry 1 is a PDF; idling runs the posted load so the page counter is set before it is
        // read.
        entries.performItemClick(entries.getAdapter().getView(1, null, entries), 1, 1);
        ImmunisationPdfView leaflet = next(laws, ImmunisationPdfView.class);
        shadowOf(Looper.getMainLooper()).idle();
        TextView page = leaflet.findViewById(R.id.TextViewMessage);
        assertEquals("1 of 2", page.getText().toString());
        long now = SystemClock.uptimeMillis();
        View reader = readerIn(leaflet.findViewById(R.id.relativeRootContainer1));
        // A swipe from y 700 up to y 100 within 90 of uptime moves the reader to the next page, "2
        // of 2".
        reader.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 700, 0));
        reader.dispatchTouchEvent(MotionEvent.obtain(now, now + 90, MotionEvent.ACTION_UP, 200, 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 of 2", page.getText().toString());

        // A chapter with one entry opens it directly; its links go where the code sends them.
        Immunisation_Html_List faqs = openTile(grid, FAQS, Immunisation_Html_List.class).get();
        // With a single entry, the list screen finishes itself after starting that entry's page.
        assertTrue(faqs.isFinishing());
        WebView links = next(faqs, Immunisation_Html_view.class).findViewById(R.id.imun_webView);
        Intent dial = followLink(links, "tel:5550100");
        assertEquals(Intent.ACTION_DIAL + " tel:5550100", dial.getAction() + " " + dial.getDataString());
        Intent mail = followLink(links, "mailto:immunization@localhost");
        assertEquals("immunization@localhost", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // A PDF link opens the list reader with the remote URL, which downloads from the stub
        // server; the wait is for its page counter.
        Intent pdf = followLink(links, "http://localhost:8089/immunizations/schedule.pdf");
        assertEquals(JReaderSimpleListActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("http://localhost:8089/immunizations/schedule.pdf", pdf.getStringExtra("url"));
        Activity schedule = Robolectric.buildActivity(JReaderSimpleListActivity.class, pdf).setup().get();
        waitFor(() -> "1 of 2".contentEquals(((TextView) schedule.findViewById(R.id.TextViewMessage)).getText()));
        // Other http links open the web component activity.
        Intent web = followLink(links, "http://localhost:8089/immunizations/alert.html");
        assertEquals(WebComponentActivity.class.getName(), web.getComponent().getClassName());

        ((ViewGroup) grid.findViewById(CAPTIONS[SCHEDULE]).getParent()).getChildAt(0).performClick();
        Intent chapterPdf = shadowOf(grid).getNextStartedActivity();
        assertEquals(ImmunisationPdfView.class.getName(), chapterPdf.getComponent().getClassName());
        // A chapter that is itself a PDF opens the PDF screen with a file base name instead of a
        // URL.
        assertEquals("leaflet", chapterPdf.getStringExtra("basename"));

        ((ViewGroup) grid.findViewById(CAPTIONS[ALERT]).getParent()).getChildAt(0).performClick();
        Intent alert = shadowOf(grid).getNextStartedActivity();
        assertEquals(WebComponentActivity.class.getName(), alert.getComponent().getClassName());
        // The alert tile opens the feed's alert page in the web component.
        assertEquals("http://localhost:8089/immunizations/alert.html", alert.getStringExtra("urlToShow"));

        grid.findViewById(R.id.ImageButtonLibrary).performClick();
        // The library button finishes the grid.
        assertTrue(grid.isFinishing());
    }

    @Test
    public void phoneCalculatorRecommendsByModeAndShowsTheMonograph() throws Exception {
        Immunisation grid = openGrid();
        ActivityController<Immunisation_Calculation> byAgeScreen = openTile(grid, AGE, Immunisation_Calculation.class);
        Immunisation_Calculation byAge = byAgeScreen.get();
        assertEquals("", recommended(byAge)); // "Select..." recommends nothing
        selectAge(byAge, "27-49 years");
        assertEquals("Influenza|Tdap", recommended(byAge));
        // Tapping a recommended vaccine opens its monograph page.
        row(byAge.findViewById(R.id.rec_container), "Tdap").performClick();
        assertTrue(loadedHtml(next(byAge, Immunisation_Html_view.class), R.id.imun_webView).contains("<h2>Tdap</h2>"));

        // Destroying the controller takes the place of Back before the next tile is opened.
        byAgeScreen.destroy();
        ActivityController<Immunisation_Calculation> profileScreen = openTile(grid, PROFILE, Immunisation_Calculation.class);
        Immunisation_Calculation profile = profileScreen.get();
        selectAge(profile, "50+ years");
        assertEquals("Influenza", recommended(profile));
        profile.findViewById(R.id.add_cond).performClick();
        Immunisation_Choose_CC conditions = next(profile, Immunisation_Choose_CC.class);
        ListView choices = conditions.findViewById(R.id.condition_list);
        choices.getAdapter().getView(0, null, choices).performClick(); // Diabetes
        // The return from the conditions screen is replayed in lifecycle order: the profile stops,
        // the choice screen backs out, then the profile restarts and resumes; the chosen condition
        // is asserted only after this sequence.
        profileScreen.pause().stop();
        conditions.onBackPressed();
        profileScreen.restart().start().resume();
        assertEquals("Diabetes", texts(profile.findViewById(R.id.Conditions_container), R.id.title_cond));
        assertEquals("Hepatitis B|Influenza", recommended(profile));

        profileScreen.destroy();
        ActivityController<Immunisation_Calculation> clearScreen = openTile(grid, PROFILE, Immunisation_Calculation.class);
        Immunisation_Calculation cleared = clearScreen.get();
        cleared.findViewById(R.id.add_cond).performClick();
        Immunisation_Choose_CC diabetes = next(cleared, Immunisation_Choose_CC.class);
        ListView diabetesRow = diabetes.findViewById(R.id.condition_list);
        diabetesRow.getAdapter().getView(0, null, diabetesRow).performClick();
        clearScreen.pause().stop();
        diabetes.onBackPressed();
        clearScreen.restart().start().resume();
        assertEquals("Hepatitis B", recommended(cleared)); // with the default age
        cleared.findViewById(R.id.ImageButtonClear).performClick();
        // After Clear no vaccine is recommended.
        assertEquals("", recommended(cleared));
        clearScreen.destroy();
        // The pregnancy and vaccine-type tiles recommend without any selection, while the children
        // tile needs an age.
        assertEquals("Influenza|Tdap", recommended(openTile(grid, PREGNANCY, Immunisation_Calculation.class).get()));
        assertEquals("HPV|Hepatitis B|Influenza|Tdap", recommended(openTile(grid, TYPE, Immunisation_Calculation.class).get()));
        Immunisation_Calculation children = openTile(grid, CHILDREN, Immunisation_Calculation.class).get();
        selectAge(children, "0-6 years");
        assertEquals("Hepatitis B|Influenza", recommended(children));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletCalculatorRecommendsAndShowsTheMonographBeside() throws Exception {
        Immunisation grid = openGrid();
        // On an extra-large landscape screen the tiles open the tablet calculator, where ages and
        // conditions are rows on the same screen instead of a spinner and a separate chooser.
        ActivityController<Immunisation_CalculationForTabs> byAgeScreen = openTile(grid, AGE, Immunisation_CalculationForTabs.class);
        Immunisation_CalculationForTabs byAge = byAgeScreen.get();
        ViewGroup ages = byAge.findViewById(R.id.imm_age_container);
        assertEquals("19-26 years|27-49 years|50+ years", texts(ages, R.id.textView_age));
        row(ages, "19-26 years").performClick();
        assertEquals("HPV|Influenza|Tdap", recommended(byAge));
        row(byAge.findViewById(R.id.rec_container), "HPV").performClick();
        // The monograph opens beside the lists in imm_web instead of as a new activity.
        assertEquals(View.VISIBLE, byAge.findViewById(R.id.imm_web).getVisibility());
        assertTrue(loadedHtml(byAge, R.id.imun_webView).contains("<h2>HPV</h2>"));

        byAgeScreen.destroy();
        ActivityController<Immunisation_CalculationForTabs> profileScreen = openTile(grid, PROFILE, Immunisation_CalculationForTabs.class);
        Immunisation_CalculationForTabs profile = profileScreen.get();
        row(profile.findViewById(R.id.imm_age_container), "50+ years").performClick();
        assertEquals("Influenza", recommended(profile));
        // Condition rows toggle in place; Diabetes adds Hepatitis B, as on the phone.
        row(profile.findViewById(R.id.imm_condition_container), "Diabetes").performClick();
        assertEquals("Hepatitis B|Influenza", recommended(profile));
        row(profile.findViewById(R.id.imm_condition_container), "Pregnancy").performClick();
        profile.findViewById(R.id.ImageButtonClear).performClick();
        // Clear keeps the condition list on screen.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.imm_condition_container).getVisibility());
        profileScreen.destroy();
    }

    @Test
    public void offlineTheGridComesFromTheCachedThenTheBundledCopyAndAnAlertWithoutContentsSaysSo() throws Exception {
        openGrid(); // the feed's copy is cached
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the grid reads its saved copy instead of the server.
        shadowOf(network).setActiveNetworkInfo(null);
        // The path comes from the component file path of the app's delegate actions; the first
        // openGrid must have written this file.
        File cache = new File(AbsTargetFactory.getAbsInstance().getDelegateActions().getComponenFilePath(), "Immunizations/immunizations.json");
        JSONObject cached = new JSONObject(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));
        // An alert chapter without contents and a laws chapter of an unknown type check how the
        // grid handles each case.
        cached.getJSONArray("chapters").getJSONObject(ALERT).put("contents", new JSONArray());
        cached.getJSONArray("chapters").getJSONObject(LAWS).put("type", "video"); // a type this version doesn't know
        Files.write(cache.toPath(), cached.toString().getBytes(StandardCharsets.UTF_8));
        Immunisation grid = openGrid();
        // "New FAQs" is the feed's caption, showing the grid came from the edited cache.
        assertEquals("New FAQs", ((TextView) grid.findViewById(R.id.textView_faqs)).getText().toString());
        ((ViewGroup) grid.findViewById(CAPTIONS[LAWS]).getParent()).getChildAt(0).performClick();
        // A chapter of unknown type starts nothing.
        assertNull(shadowOf(grid).getNextStartedActivity());
        ((ViewGroup) grid.findViewById(CAPTIONS[ALERT]).getParent()).getChildAt(0).performClick();
        // The alert tile with no contents shows a dialog with the no-alert message instead of
        // opening a page.
        assertEquals(grid.getString(R.string.immunisaton_no_alert_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(cache.delete());
        // With the cache deleted and the network still off, the bundled copy supplies the caption
        // "FAQs".
        assertEquals("FAQs", ((TextView) openGrid().findViewById(R.id.textView_faqs)).getText().toString());
    }
}
