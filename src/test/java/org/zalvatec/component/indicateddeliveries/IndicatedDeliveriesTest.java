/*
 * Drives the Indicated Deliveries screen end to end under Robolectric. Each test opens the screen
 * from the Library grid, picks a dating method and date, ticks conditions in the conditions
 * dialog, taps Calculate, and then checks the result rows, the pages the dialogs load, the share
 * and print output, or where condition data was loaded from. The private helpers wrap view
 * lookups, dialog handling and main-looper idling, and every tap is followed by an idle before the
 * next assertion. The screen's controller is rebuilt by each start() call. After each test it is
 * torn down, and the conditions cache file and the stub server are cleared with it.
 */
package org.zalvatec.component.indicateddeliveries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnolin.mobl.MOBL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.zalvatec.absmodel.ui.control.wheelControl.WheelView;
import org.zalvatec.component.indicateddeliveries.activity.IDLauncherActivity;
import org.zalvatec.component.indicateddeliveries.conditions.ConditionsManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import host.AppStart;
import servers.ConditionsService;
import servers.StubServer;

/**
 * Indicated Deliveries from the Library grid: dating, conditions picked in the dialog, the dated
 * result lists, the shared PDF, and where the conditions come from.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PdfHost.ShadowPdfDocument.class, PdfHost.ShadowPrintManager.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IndicatedDeliveriesTest {

    // Full month name, two-digit day and year in US English, so 2024-08-26 becomes "August 26,
    // 2024", the form the expected result rows use.
    private static final DateTimeFormatter LONG_DATE = DateTimeFormatter.ofPattern("MMMM dd, yyyy", Locale.US);

    // Controller of the app's start activity from AppStart. It is created by the first start() and
    // reused by restart(), so only the Indicated Deliveries activity is rebuilt.
    private ActivityController<Activity> launcher;
    // Replaced on every start(), so view() and the dialog helpers always read from the latest
    // activity.
    private ActivityController<IDLauncherActivity> controller;
    private IDLauncherActivity activity;

    // Runs after every test. It destroys the screen if one was built, deletes the conditions cache
    // that some tests write or let the feed write, and calls StubServer.stop() whether or not the
    // test started the server.
    @After
    public void tearDown() throws Exception {
        // Null only if a test failed inside start() before the controller was assigned.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Without this delete, the next test would load the previous test's conditions instead of
        // the bundled ones.
        new File(MOBL.pathForCaches(), "Indicated Deliveries/conditions.json").delete();
        StubServer.stop();
    }

    /** Starts the app (once) and taps the Indicated Deliveries cell of the Library grid. */
    private void start() {
        // Launched at most once per test, so restart() goes back through the same grid.
        if (launcher == null) {
            launcher = AppStart.start();
        }
        // AppStart.open taps the named grid cell and returns the intent it fires. The assertion
        // pins that intent to IDLauncherActivity before the activity is built from that same
        // intent.
        Intent intent = AppStart.open(AppStart.library(launcher.get()), "Indicated Deliveries");
        assertEquals(IDLauncherActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible. The idle
        // afterwards runs posted work, such as fragment transactions, before the test looks at the
        // screen.
        controller = Robolectric.buildActivity(IDLauncherActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    // Fully destroys the current activity before launching a fresh one, so anything that carries
    // over, such as the disclaimer not showing again, must be kept outside the activity.
    private void restart() {
        controller.pause().stop().destroy();
        start();
    }

    private static void idle() {
        // Runs every main-looper task that is due now, so clicks, dialog shows and fragment
        // commits take effect before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view) {
        // performClick calls the listener synchronously, and the idle that follows runs whatever
        // the listener posted.
        view.performClick();
        idle();
    }

    private View view(int id) {
        // Searches only the activity's view tree. Dialog contents are reached through the dialog's
        // or fragment's own view.
        return activity.findViewById(id);
    }

    private String text(View root, int id) {
        // A missing id fails with a NullPointerException, and a view that is not a TextView fails
        // at the cast.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private DialogFragment dialogFragment(String tag) {
        // Returns null when no fragment has this tag, for example once a dismissed dialog's
        // removal has been committed by an idle.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void closeDialog(String tag) {
        // Does nothing if the dialog is absent, so tests can call it whether or not the disclaimer
        // appeared.
        if (dialogFragment(tag) != null) {
            dialogFragment(tag).dismiss();
            idle();
        }
    }

    /** The page the dialog's web view loaded, which must be in the bundle. */
    private String page(View dialog) {
        String url = shadowOf((WebView) dialog.findViewById(R.id.webview_about)).getLastLoadedUrl();
        try {
            activity.getAssets().open(url.replace("file:///android_asset/", "")).close();
        } catch (java.io.IOException e) {
            throw new AssertionError("missing page " + url);
        }
        return url;
    }

    // The tap must make a DatePickerDialog the latest dialog. updateDate takes zero-based months,
    // so October 7, 2024 goes in as (2024, 9, 7).
    private void pickDate(int id, LocalDate date) {
        tap(view(id));
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    // The wheel item index is used as the value itself: items 37 and 3 are expected to read back
    // as "37 3/7".
    private void pickNumber(int id, int item) {
        tap(view(id));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(R.id.year_wheel)).setCurrentItem(item);
        tap(dialog.findViewById(R.id.button_ok));
    }

    /** Opens the conditions dialog, ticks the rows with these titles and taps Done. */
    private void pickConditions(String... titles) {
        tap(view(R.id.id_add_conditions));
        View dialog = dialogFragment("mConditionsDialogFragment").getView();
        ListView list = (ListView) dialog.findViewById(R.id.conditionsList);
        for (String title : titles) {
            // Each title is located by rendering rows from the adapter, so it is found even if it
            // is off screen. setSelection then scrolls it into view so a real child exists to
            // click.
            int position = positionOf(list, title);
            list.setSelection(position);
            idle();
            // Children are indexed from the first visible row. For example, adapter position 9
            // with first visible position 4 is child 5.
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            // performItemClick goes through the list's item click listener, the same path a tap on
            // the row takes.
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
        // Done carries the ticked rows over to the screen's selected conditions list.
        tap(dialog.findViewById(R.id.id_titlebar_button_done));
    }

    // Linear search by rendered title. The first matching row wins, and a title with no row fails
    // with that title in the message.
    private int positionOf(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            if (titleOfRow(list, i).equals(title)) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String titleOfRow(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row, whatever is on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    // Each row becomes "title | subtitle" in child order, so a whole list can be compared as one
    // string. A two-line subtitle keeps its line break inside the entry.
    private List<String> rows(int listId) {
        ViewGroup list = (ViewGroup) view(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.title) + " | " + text(list.getChildAt(i), R.id.subtitle));
        }
        return rows;
    }

    // The due date sits at 280 days, so W weeks D days falls 280 - (7W + D) days before it. For
    // example, with EDD 2024-10-07, 34 0/7 is 280 - 238 = 42 days earlier, August 26, 2024.
    private static String date(LocalDate edd, int weeks, int days) {
        return edd.minusDays(280 - (7 * weeks + days)).format(LONG_DATE);
    }

    @Test
    public void firstLaunchShowsDisclaimerOnceAndListsTheBundledConditions() {
        start();
        DialogFragment disclaimer = dialogFragment("mAboutDialogFragment");
        assertEquals("file:///android_asset/components/Indicated Deliveries/id_disclaimer.html",
                page(disclaimer.getView()));
        tap(disclaimer.getView().findViewById(R.id.button_accept));
        assertNull(dialogFragment("mAboutDialogFragment"));
        // Conditions cannot be added until a dating method and date are set.
        assertFalse(view(R.id.id_add_conditions).isEnabled());

        tap(view(R.id.id_ultra_type_edd));
        pickDate(R.id.id_date_ultrasound_res, LocalDate.of(2024, 10, 7));
        assertTrue(view(R.id.id_add_conditions).isEnabled());
        // A date alone does not enable Calculate; at least one condition must also be selected.
        assertFalse(view(R.id.id_calculate).isEnabled());
        tap(view(R.id.id_add_conditions));
        ListView list = (ListView) dialogFragment("mConditionsDialogFragment").getView().findViewById(R.id.conditionsList);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(titleOfRow(list, i));
        }
        // Titles come from the adapter in bundled order and include off-screen rows, so this pins
        // the whole bundled list, headings included.
        assertEquals("[Maternal, Chronic hypertension, No medications, Controlled with medications, "
                + "Preeclampsia with severe features, Gestational hypertension, Fetal, "
                + "Growth restriction with additional risk factors, Dichorionic-diamniotic twins, Placental, "
                + "Placenta previa]", titles.toString());
        closeDialog("mConditionsDialogFragment");

        // After the disclaimer has been accepted, reopening the screen must not bring it back.
        restart();
        assertNull(dialogFragment("mAboutDialogFragment"));
    }

    @Test
    public void calculateFromEddListsEarliestAndLaterConditionsWithDates() {
        start();
        closeDialog("mAboutDialogFragment");
        LocalDate edd = LocalDate.of(2024, 10, 7);
        tap(view(R.id.id_ultra_type_edd));
        pickDate(R.id.id_date_ultrasound_res, edd);
        pickConditions("No medications", "Preeclampsia with severe features",
                "Growth restriction with additional risk factors", "Dichorionic-diamniotic twins", "Placenta previa");
        assertEquals(5, ((ViewGroup) view(R.id.selectedConditionsList)).getChildCount());
        // A sub-item appears with its parent's title in front of it, as "Chronic hypertension: No
        // medications".
        assertEquals("Chronic hypertension: No medications",
                text(((ViewGroup) view(R.id.selectedConditionsList)).getChildAt(0), R.id.title));
        assertTrue(view(R.id.id_calculate).isEnabled());

        tap(view(R.id.id_calculate));
        // Today's gestational age is 280 minus the days left to the EDD. For example, 14 days
        // before the EDD gives 266 days, shown as "38 0/7". (days - days % 7) / 7 is the
        // whole-week count.
        long days = 280 - ChronoUnit.DAYS.between(LocalDate.now(), edd);
        assertEquals("Gestational age today: " + (days - days % 7) / 7 + " " + days % 7 + "/7", text(activity.getWindow().getDecorView(), R.id.id_ega_result));
        // A condition with a fixed timing gets a second line that turns weeks into a date from the
        // EDD: 34 0/7 becomes August 26, 2024. The "Individualized" range gets no date line.
        assertEquals("[Preeclampsia with severe features | At 34 0/7 weeks\nAt August 26, 2024, "
                + "Growth restriction with additional risk factors | Individualized, consider at 32 0/7 to 34 6/7 weeks]",
                rows(R.id.earliestList).toString());
        // These latest rows carry only the week ranges. The two that start at 38 0/7 come out with
        // the earlier end, 38 6/7, first.
        assertEquals("[Placenta previa | 36 0/7 weeks - 37 6/7 weeks, "
                + "Dichorionic-diamniotic twins | 38 0/7 weeks - 38 6/7 weeks, "
                + "Chronic hypertension: No medications | 38 0/7 weeks - 39 6/7 weeks]", rows(R.id.latestList).toString());
    }

    @Test
    public void calculateFromGestationalAgeDatesFromToday() {
        start();
        closeDialog("mAboutDialogFragment");
        tap(view(R.id.id_ultra_type_ega));
        pickNumber(R.id.ultra_weeks, 37);
        pickNumber(R.id.ultra_days, 3);
        pickConditions("No medications", "Dichorionic-diamniotic twins");
        tap(view(R.id.id_calculate));

        // At 37 3/7 today, 262 days have passed, so the EDD is today plus 18 days. Every expected
        // date line is derived from that EDD with date().
        LocalDate edd = LocalDate.now().plusDays(280 - (37 * 7 + 3));
        assertEquals("Gestational age today: 37 3/7", text(activity.getWindow().getDecorView(), R.id.id_ega_result));
        // The same two conditions that went to the latest list in the EDD test land in the
        // earliest list here, each with a date range.
        assertEquals("[Dichorionic-diamniotic twins | 38 0/7 weeks - 38 6/7 weeks\n"
                + date(edd, 38, 0) + " - " + date(edd, 38, 6) + ", "
                + "Chronic hypertension: No medications | 38 0/7 weeks - 39 6/7 weeks\n"
                + date(edd, 38, 0) + " - " + date(edd, 39, 6) + "]", rows(R.id.earliestList).toString());
        // With nothing in the latest list, its container is hidden.
        assertEquals(View.GONE, view(R.id.latestContainer).getVisibility());
    }
    @Test
    public void menuPagesResultButtonsFeedbackAndLibrary() {
        start();
        closeDialog("mAboutDialogFragment");
        // The title-bar button opens a popup menu, and item 3 of its list opens Help in the same
        // fragment that shows the disclaimer.
        tap(view(R.id.edd_titlebar_button_right));
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        // The row view is passed as null, so this relies on the item listener going by position
        // alone.
        items.performItemClick(null, 3, items.getItemIdAtPosition(3));
        idle();
        View help = dialogFragment("mAboutDialogFragment").getView();
        assertEquals("file:///android_asset/components/Indicated Deliveries/id_help.html",
                page(help));
        assertEquals("Help", text(help, R.id.TextView01_TitleBar));
        // Help reuses the disclaimer's layout with the accept button hidden and is closed with
        // Done.
        assertEquals(View.GONE, help.findViewById(R.id.button_accept).getVisibility());
        tap(help.findViewById(R.id.id_titlebar_button_done));

        tap(view(R.id.id_ultra_type_edd));
        pickDate(R.id.id_date_ultrasound_res, LocalDate.of(2024, 10, 7));
        pickConditions("Preeclampsia with severe features");
        tap(view(R.id.id_calculate));
        // After calculating, the disclaimer link opens a results page that differs from the
        // first-launch disclaimer.
        tap(view(R.id.id_disclaimer));
        assertEquals("file:///android_asset/components/Indicated Deliveries/id_disclaimer_result.html",
                page(dialogFragment("mAboutDialogFragment").getView()));
        closeDialog("mAboutDialogFragment");
        // The info button opens Details. Its HTML is loaded as data, not from a URL, so the check
        // reads the last loadDataWithBaseURL call.
        tap(((ViewGroup) view(R.id.earliestList)).getChildAt(0).findViewById(R.id.info));
        View details = dialogFragment("mAboutDialogFragment").getView();
        assertEquals("Details", text(details, R.id.TextView01_TitleBar));
        assertTrue(shadowOf((WebView) details.findViewById(R.id.webview_about)).getLastLoadDataWithBaseURL().data
                .contains("Delivery at 34 0/7 weeks rather than continued expectant management."));
        closeDialog("mAboutDialogFragment");

        // Do Another returns to the input form with no selected conditions and the EDD section
        // hidden.
        tap(view(R.id.id_do_another));
        assertNotNull(view(R.id.id_add_conditions));
        assertEquals(0, ((ViewGroup) view(R.id.selectedConditionsList)).getChildCount());
        assertEquals(View.GONE, view(R.id.id_layout_type_edd).getVisibility());

        tap(view(R.id.id_button_feedback));
        // The started intent wraps the email intent under EXTRA_INTENT, and the email intent
        // carries an HTML body and subject.
        Intent feedback = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/html", feedback.getType());
        assertTrue(feedback.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Indicated Deliveries feedback, "));
        assertTrue(feedback.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("Please write your comments"));

        tap(view(R.id.id_button_library));
        // The Library button finishes this activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void conditionsAreKeptClearedAndRemoved() {
        start();
        closeDialog("mAboutDialogFragment");
        tap(view(R.id.id_ultra_type_edd));
        pickDate(R.id.id_date_ultrasound_res, LocalDate.of(2024, 10, 7));
        pickConditions("Placenta previa", "Preeclampsia with severe features");
        ViewGroup selected = (ViewGroup) view(R.id.selectedConditionsList);
        assertEquals(2, selected.getChildCount());

        // Removing one of two conditions keeps Calculate enabled; removing the last one disables
        // it.
        tap(selected.getChildAt(0).findViewById(R.id.delete));
        assertEquals(1, selected.getChildCount());
        assertTrue(view(R.id.id_calculate).isEnabled());
        tap(selected.getChildAt(0).findViewById(R.id.delete));
        assertEquals(0, selected.getChildCount());
        assertFalse(view(R.id.id_calculate).isEnabled());

        pickConditions("Placenta previa");
        tap(view(R.id.id_add_conditions));
        View dialog = dialogFragment("mConditionsDialogFragment").getView();
        // Clear in the dialog empties the screen's selected list straight away, before Done is
        // tapped.
        tap(dialog.findViewById(R.id.id_titlebar_button_clear));
        assertEquals(0, selected.getChildCount());
        tap(dialog.findViewById(R.id.id_titlebar_button_done));

        pickConditions("Placenta previa");
        // Reset clears the selection and the date text, disables adding conditions and hides the
        // EDD section.
        tap(view(R.id.id_reset));
        assertEquals(0, selected.getChildCount());
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.id_date_ultrasound_res));
        assertFalse(view(R.id.id_add_conditions).isEnabled());
        assertEquals(View.GONE, view(R.id.id_layout_type_edd).getVisibility());
    }

    @Test
    public void earliestConditionsFollowTheOrderRules() throws Exception {
        // Written before start() so the app loads these six conditions instead of the bundled
        // ones. Stamped with the current time in the cache's date format, so the cache counts as
        // fresh.
        File cache = new File(MOBL.pathForCaches(), "Indicated Deliveries/conditions.json");
        cache.getParentFile().mkdirs();
        String now = new java.text.SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS").format(new java.util.Date());
        // The category lists b to f and then a, so the expected order below cannot simply follow
        // list order.
        Files.write(cache.toPath(), ("{\"date\": \"" + now + "\", \"root-categories\": [\"all\"], \"categories\": ["
                + "{\"identifier\": \"all\", \"title\": \"All\", \"items\": [\"b\", \"c\", \"d\", \"e\", \"f\", \"a\"]}],"
                + "\"documents\": ["
                + doc("a", "A", "", "", "Soon after maternal stabilization")
                + "," + doc("b", "B", "34 0/7", "", "Generally, at 34 0/7 weeks")
                + "," + doc("c", "C", "34 0/7", "", "34 0/7 weeks or at diagnosis if later")
                + "," + doc("d", "D", "34 0/7", "", "Individualized, consider at 34 0/7 weeks")
                + "," + doc("e", "E", "34 0/7*", "35 6/7", "")
                + "," + doc("f", "F", "36 0/7", "", "At 36 0/7 weeks") + "]}").getBytes(StandardCharsets.UTF_8));
        start();
        closeDialog("mAboutDialogFragment");
        tap(view(R.id.id_ultra_type_edd));
        pickDate(R.id.id_date_ultrasound_res, LocalDate.of(2024, 10, 7));
        pickConditions("B", "C", "D", "E", "F", "A");
        tap(view(R.id.id_calculate));
        // A has no start timing and comes first, then E with its range, then the 34 0/7 singles in
        // the order D, C, B, the reverse of list order. F at 36 0/7 goes to the latest list. Weeks
        // inside the info text become dates ("Generally, at August 26, 2024"), and E's end 35 6/7
        // is 13 days later, September 08, 2024.
        assertEquals("[A | Soon after maternal stabilization, "
                + "E | 34 0/7* weeks - 35 6/7 weeks\nAugust 26, 2024 - September 08, 2024, "
                + "D | Individualized, consider at 34 0/7 weeks\nIndividualized, consider at August 26, 2024, "
                + "C | 34 0/7 weeks or at diagnosis if later\nAugust 26, 2024 or at diagnosis if later, "
                + "B | Generally, at 34 0/7 weeks\nGenerally, at August 26, 2024]", rows(R.id.earliestList).toString());
        assertEquals("[F | At 36 0/7 weeks]", rows(R.id.latestList).toString());
    }

    // Builds one condition document by plain string concatenation, so the arguments must not
    // contain quotes or backslashes. details is a minimal HTML page holding the condition name.
    private static String doc(String id, String condition, String start, String end, String info) {
        return "{\"identifier\": \"" + id + "\", \"condition\": \"" + condition + "\", \"startTiming\": \"" + start
                + "\", \"endTiming\": \"" + end + "\", \"additionalInfo\": \"" + info
                + "\", \"details\": \"<html><body><p>" + condition + "</p></body></html>\"}";
    }

    @Test
    public void conditionsComeFromTheFeedThenItsCacheForADay() throws Exception {
        // A stub feed registered under this path counts its requests, so the test can tell a fetch
        // from a cache hit.
        ConditionsService feed = new ConditionsService();
        StubServer.register("indicateddeliveries", feed);
        StubServer.start();
        File cache = new File(MOBL.pathForCaches(), "Indicated Deliveries/conditions.json");
        start();
        // Waits up to 10 seconds until the cache file exists and the model holds the feed's
        // category title, showing the feed's data reached both.
        assertTrue(AppStart.until(() -> cache.exists() && "Maternal (feed)".equals(categoryTitle("maternal")), 10000));
        assertEquals(1, feed.requests);
        org.json.JSONObject cached = new org.json.JSONObject(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));
        assertTrue(cached.has("date"));

        // A restart within the day reuses the cache: there is no second request, and the feed's
        // title still shows.
        restart();
        assertEquals(1, feed.requests);
        assertEquals("Maternal (feed)", categoryTitle("maternal"));

        // Backdating the stamp by 25 hours (25 × 3600 × 1000 = 90,000,000 ms) makes the cache
        // older than a day. The title is changed before the file is rewritten.
        cached.put("date", new java.text.SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS")
                .format(new java.util.Date(System.currentTimeMillis() - 25 * 3600 * 1000L)));
        cached.getJSONArray("categories").getJSONObject(0).put("title", "Maternal (stale)");
        Files.write(cache.toPath(), cached.toString().getBytes(StandardCharsets.UTF_8));
        restart();
        // Polls feed.requests up to 100 times at 50 ms, about 5 seconds, instead of idling the
        // looper. The loop stops as soon as the second request arrives.
        for (int i = 0; i < 100 && feed.requests < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, feed.requests);
    }

    // getInstance is called with null. The cast requires the id to name a category in the current
    // model.
    private static String categoryTitle(String id) {
        return ((org.zalvatec.component.indicateddeliveries.conditions.ConditionsCategory)
                ConditionsManager.getInstance(null).getModel().getItemById(id)).getTitle();
    }

    @Test
    public void shareWritesTheResultPdfForEmailAndPrint() throws Exception {
        start();
        closeDialog("mAboutDialogFragment");
        tap(view(R.id.id_ultra_type_edd));
        pickDate(R.id.id_date_ultrasound_res, LocalDate.of(2024, 10, 7));
        pickConditions("Preeclampsia with severe features", "Placenta previa");
        tap(view(R.id.id_calculate));

        share();
        // Sharing writes the result to this fixed path under the caches. PdfHost writes each drawn
        // text run as a PDF string in parentheses, so "(text)" finds a run.
        File pdf = new File(MOBL.pathForCaches(), "shareable/result.pdf");
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF"));
        // Each entry is a whole run, or the start of one, with its parentheses, so text split over
        // several runs would not match.
        for (String result : new String[]{"(October 07, 2024)", "(Preeclampsia with severe features)",
                "(At August 26, 2024)", "(Delivery at 34 0/7 weeks rather than continued expectant management.)",
                "(Placenta previa)", "(36 0/7 weeks - 37 6/7 weeks)", "(Page 1 of 1)",
                "(These timings are suggestions"}) {
            assertTrue(result, text.contains(result));
        }

        // The email intent, again wrapped in the started intent, attaches the PDF as a content
        // URI, not a file path.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.sharedialog_btn_email));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        Uri attachment = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://zalnorix.acog.activity.fileprovider/shareable/result.pdf", attachment.toString());

        // Opens the share dialog again and picks Print. The shadow print manager only records the
        // job name and adapter, and print() then drives that adapter.
        share();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.sharedialog_btn_print));
        assertEquals("result.pdf", PdfHost.ShadowPrintManager.jobName);
        File printed = new File(MOBL.pathForCaches(), "printed.pdf");
        print(PdfHost.ShadowPrintManager.adapter, printed);
        // The printed bytes must equal the shared file byte for byte.
        assertEquals(text, new String(Files.readAllBytes(printed.toPath()), StandardCharsets.ISO_8859_1));
    }

    // Share shows an alert first; confirming it shows the share dialog, which the callers then
    // read as the latest dialog.
    private void share() {
        tap(view(R.id.id_share));
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The print spooler's part: lays the document out, then has it written to the printer's file. */
    private static void print(PrintDocumentAdapter adapter, File to) throws Exception {
        // One-element arrays let the anonymous callbacks hand results back. Both are checked as
        // soon as the calls return, so the adapter must call back before returning, or the test
        // fails.
        final PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        // Null old attributes mean a first layout, and the media size is US Letter.
        adapter.onLayout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.NA_LETTER).build(),
                new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo documentInfo, boolean changed) {
                        info[0] = documentInfo;
                    }
                }, null);
        assertNotNull(info[0]);
        final boolean[] written = new boolean[1];
        // The target file is created if absent and opened read-write for onWrite to fill.
        ParcelFileDescriptor out = ParcelFileDescriptor.open(to, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, out, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        written[0] = true;
                    }
                });
        assertTrue(written[0]);
    }
}
