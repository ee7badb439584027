/*
 * Exercises the EDD calculator screens end to end under Robolectric, entering dates through a
 * DatePickerDialog and numbers through a WheelView dialog, then reading the result card. start()
 * reaches the launcher through the Library grid of a started app, and every tap idles the main
 * looper so posted updates land before the assertions. Expected dates follow fixed day counts that
 * can be checked by hand; an LMP of 2024-01-01, for instance, gives 2024-10-07, 280 days later.
 * One test calls the discrepancy range model directly, and two use a preference or screen
 * qualifiers to reach other paths.
 */
package org.zalvatec.component.eddcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;


import com.zalnolin.fmslib.FMSPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zalvatec.absmodel.ui.control.wheelControl.WheelView;
import org.zalvatec.component.eddcalculator.activity.EddCalculatorLauncherActivity;
import org.zalvatec.component.eddcalculator.fragment.AboutDialogFragment;

import host.AppStart;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * The EDD Calculator from the Library grid: each calculator with dates and numbers entered into
 * its pickers, read from the result card.
 */
@RunWith(RobolectricTestRunner.class)
public class EddCalculatorTest {

    /**
     * Built once per test instance by start(), so a second start() in the same test reuses the
     * running app and only opens a new launcher activity.
     */
    private ActivityController<Activity> launcher;
    private EddCalculatorLauncherActivity activity;

    /** Starts the app (once) and taps the EDD Calculator cell of the Library grid. */
    private void start() {
        if (launcher == null) {
            launcher = AppStart.start();
        }
        // The intent comes from the grid cell; the assert checks that the cell targets the
        // launcher activity before that activity is built.
        Intent intent = AppStart.open(AppStart.library(launcher.get()), "EDD Calculator");
        assertEquals(EddCalculatorLauncherActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(EddCalculatorLauncherActivity.class, intent).setup().get();
        idle();
    }

    private void openCalculator(int homeEntry) {
        start();
        dismissAbout();
        // On first open the about dialog covers the home, so it is dismissed before the home entry
        // is tapped.
        tap(activity.findViewById(homeEntry));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view) {
        view.performClick();
        idle();
    }

    private void pickDate(int id, int year, int month, int day) {
        tap(activity.findViewById(id));
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so callers pass 1 to 12 and this subtracts one: month
        // 10 becomes 9, October.
        dialog.updateDate(year, month - 1, day);
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Turns the wheel to the given item (the first item is the wheel's minimum) and taps OK. */
    private void pickNumber(int id, int item) {
        // The item is an index, not a value: on a wheel starting at 0, item 5 reads "5 days", but
        // once the days wheel starts at 1, item 0 reads "1 day".
        tap(activity.findViewById(id));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(R.id.year_wheel)).setCurrentItem(item);
        tap(dialog.findViewById(R.id.button_ok));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AboutDialogFragment about() {
        // Looked up by fragment tag; null means the dialog is not showing.
        return (AboutDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("mAboutDialogFragment");
    }

    /** The page the about dialog loaded, which must be in the bundle. */
    private String aboutUrl() {
        String url = shadowOf((WebView) about().getView().findViewById(R.id.webview_about)).getLastLoadedUrl();
        try {
            activity.getAssets().open(url.replace("file:///android_asset/", "")).close();
        } catch (java.io.IOException e) {
            throw new AssertionError("missing page " + url);
        }
        return url;
    }

    private void dismissAbout() {
        if (about() != null) {
            // DialogFragment.dismiss commits its removal asynchronously, hence the idle before
            // about() is checked again.
            about().dismiss();
            idle();
        }
    }

    private static String gestationalAgeSince(LocalDate lmp) {
        // Depends on today's date, so the expected string changes daily; 100 days gives "14 weeks
        // 2 days", and a remainder of 1 gives the singular "1 day".
        long days = ChronoUnit.DAYS.between(lmp, LocalDate.now());
        return (days / 7) + " weeks " + (days % 7) + (days % 7 == 1 ? " day" : " days");
    }

    @Test
    public void homeShowsAboutOnceAndOpensAboutPages() {
        start();
        // The first launch opens the about dialog on its own, with the page from the bundled
        // component folder.
        assertEquals("file:///android_asset/components/EDD Calculator/about.html", aboutUrl());
        dismissAbout();
        assertEquals(activity.getString(R.string.edd_calc_home_title), text(R.id.TextView01_TitleBar));

        tap(activity.findViewById(R.id.edd_about_button_calc_art));
        assertEquals("file:///android_asset/components/EDD Calculator/edd_about_art.html", aboutUrl());
        WebView page = (WebView) about().getView().findViewById(R.id.webview_about);
        // A link fed through the page's WebViewClient starts a web activity instead of loading in
        // the dialog, and the URL reaches urlToShow unchanged, %20 included.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "file:///android_asset/components/EDD%20Calculator/edd_about_lpm.html");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals("file:///android_asset/components/EDD%20Calculator/edd_about_lpm.html", web.getStringExtra("urlToShow"));
        dismissAbout();

        tap(activity.findViewById(R.id.edd_calc_ultra));
        // On the ultrasound screen the right title bar button opens that calculator's own about
        // page.
        tap(activity.findViewById(R.id.edd_titlebar_button_right));
        assertEquals("file:///android_asset/components/EDD Calculator/edd_about_ultrasound.html", aboutUrl());
        dismissAbout();

        tap(activity.findViewById(R.id.edd_button_library));
        assertTrue(activity.isFinishing());
        start();
        // A new launcher in the same app run shows no about dialog, so the first-open dialog is
        // remembered across activity instances.
        assertNull(about());
    }

    @Test
    public void lmpGivesEddAndTodaysAge() {
        openCalculator(R.id.edd_calc_lmp);
        assertEquals(activity.getString(R.string.lmp_calc_title), text(R.id.TextView01_TitleBar));
        assertEquals(activity.getString(R.string.edd_calc_date_due),
                ((TextView) activity.findViewById(R.id.result_title_tv)).getHint().toString());

        pickDate(R.id.select_date, 2024, 1, 1);
        // The date field uses the long form with the weekday; the result, 2024-10-07, is 280 days
        // after the picked LMP.
        assertEquals("Monday, January 01, 2024", text(R.id.select_date));
        assertEquals(activity.getString(R.string.lmp_results_msg), text(R.id.result_title_tv));
        assertEquals("Monday, October 07, 2024", text(R.id.result_date_tv));
        assertEquals("Gestational age today by LMP", text(R.id.title_below));
        // The age is counted from today, so the expected text is built with the same formula
        // instead of being fixed.
        assertEquals(gestationalAgeSince(LocalDate.of(2024, 1, 1)), text(R.id.title_below_result));
    }

    @Test
    public void artGivesEddFromTransferAndEmbryoAge() {
        openCalculator(R.id.edd_calc_art);
        pickDate(R.id.ambryo_date, 2024, 1, 20);
        // The transfer date alone is not enough; the card stays on its hint until an embryo age is
        // chosen.
        assertEquals(View.GONE, activity.findViewById(R.id.result_date_tv).getVisibility());
        pickNumber(R.id.ambryo_age, 5);
        assertEquals("5 days", text(R.id.ambryo_age));
        assertEquals(activity.getString(R.string.art_results_msg), text(R.id.result_title_tv));
        // 2024-10-07 is 261 days after the 2024-01-20 transfer, that is, 266 days less the 5-day
        // embryo age.
        assertEquals("Monday, October 07, 2024", text(R.id.result_date_tv));
        assertEquals("Gestational age today by ART", text(R.id.title_below));
    }

    @Test
    public void ultrasoundGivesEddFromScanAndAgeAtScan() {
        openCalculator(R.id.edd_calc_ultra);
        pickDate(R.id.select_date, 2024, 3, 1);
        pickNumber(R.id.date_ultrasound_weeks, 8);
        // Half filled: the card still shows its hint.
        assertEquals(View.GONE, activity.findViewById(R.id.result_date_tv).getVisibility());
        pickNumber(R.id.date_ultrasound_days, 3);
        // A scan on 2024-03-01 at 8 weeks 3 days (59 days) gives 2024-10-08, which is 280 - 59 =
        // 221 days after the scan.
        assertEquals("Tuesday, October 08, 2024", text(R.id.result_date_tv));
        assertEquals("Gestational age today by Ultrasound", text(R.id.title_below));
    }

    @Test
    public void ultrasoundOfNoWeeksNeedsOneDayAtLeast() {
        openCalculator(R.id.edd_calc_ultra);
        pickDate(R.id.select_date, 2024, 3, 1);
        pickNumber(R.id.date_ultrasound_days, 0);
        // Choosing 0 weeks after 0 days raises the days to 1, so a scan age of zero is not
        // accepted.
        pickNumber(R.id.date_ultrasound_weeks, 0);
        assertEquals("1 day", text(R.id.date_ultrasound_days));
        // The days wheel now starts at 1: its first item.
        pickNumber(R.id.date_ultrasound_days, 0);
        assertEquals("1 day", text(R.id.date_ultrasound_days));
        // 2024-12-05 is 279 days after the 2024-03-01 scan, 280 less the one-day age.
        assertEquals("Thursday, December 05, 2024", text(R.id.result_date_tv));
    }

    @Test
    public void targetDateForAgeAndAgeOnDate() {
        openCalculator(R.id.edd_calc_date_gest);
        pickDate(R.id.select_date, 2024, 10, 7);
        // This screen shows its date in short numeric form, unlike the weekday form of the other
        // calculators.
        assertEquals("10/07/2024", text(R.id.select_date));
        pickNumber(R.id.gest_weeks, 20);
        pickNumber(R.id.gest_days, 3);
        // With an EDD of 2024-10-07, 20 weeks 3 days (143 days) falls 280 - 143 = 137 days
        // earlier, on 2024-05-23; the answer sits in the title and the date line stays hidden.
        assertEquals("20 weeks 3 days on Thursday, May 23, 2024", text(R.id.result_title_tv));
        assertEquals(View.GONE, activity.findViewById(R.id.result_date_tv).getVisibility());

        // The left title bar button returns to the home, where the reverse calculator is chosen.
        tap(activity.findViewById(R.id.edd_titlebar_button_left));
        tap(activity.findViewById(R.id.edd_calc_gest_date));
        pickDate(R.id.select_date, 2024, 10, 7);
        pickDate(R.id.gest_age_date, 2024, 6, 1);
        // In reverse, 2024-06-01 is 128 days before the EDD, so the age is 280 - 128 = 152 days,
        // 21 weeks 5 days.
        assertEquals("21 weeks 5 days on Saturday, June 01, 2024", text(R.id.result_title_tv));
    }

    @Test
    public void finalEddTakesUltrasoundBeyondTheRangeForTheAgeAtScan() {
        openCalculator(R.id.add_home_button_calc_now);
        pickDate(R.id.date_lmp, 2024, 1, 1);
        pickDate(R.id.date_ultrasound_perf, 2024, 3, 1);
        tap(activity.findViewById(R.id.edd_calc_ultra_type_edd));
        // Scan at 60 days: range 5 days.
        pickDate(R.id.date_ultrasound_res, 2024, 10, 14);
        // The LMP EDD is 2024-10-07; the ultrasound EDD of 2024-10-14 is 7 days off, more than the
        // 5-day range, so ultrasound is chosen.
        assertEquals("The final EDD is based on Ultrasound", text(R.id.result_title_tv));
        assertEquals("Monday, October 14, 2024", text(R.id.result_date_tv));
        assertEquals("EDD by LMP: October 07, 2024", text(R.id.title_above1));
        assertEquals("EDD by ultrasound: October 14, 2024", text(R.id.title_above2));
        pickDate(R.id.date_ultrasound_res, 2024, 10, 12);
        // A 5-day difference equals the range without exceeding it, so LMP is kept; the 4 days of
        // 2024-10-11 keep it as well.
        assertEquals("The final EDD is based on LMP", text(R.id.result_title_tv));
        assertEquals("Monday, October 07, 2024", text(R.id.result_date_tv));
        pickDate(R.id.date_ultrasound_res, 2024, 10, 11);
        assertEquals("Monday, October 07, 2024", text(R.id.result_date_tv));

        // By the gestational age at the scan: 9 weeks 5 days gives September 29, 8 days off.
        tap(activity.findViewById(R.id.edd_calc_ultra_type_ega));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edd_calc_layout_type_ega).getVisibility());
        pickNumber(R.id.ultra_weeks, 9);
        pickNumber(R.id.ultra_days, 5);
        // 9 weeks 5 days is 68 days at the 2024-03-01 scan, and 280 - 68 = 212 days later is
        // 2024-09-29; being more than the range off, ultrasound is chosen.
        assertEquals("Sunday, September 29, 2024", text(R.id.result_date_tv));
        assertEquals("EDD by ultrasound: September 29, 2024", text(R.id.title_above2));
    }

    @Test
    public void discrepancyRangeFollowsAgeAtScan() {
        org.zalvatec.component.eddcalculator.ui.calculators.eddCalculator.EddCalcModelImpl model =
                new org.zalvatec.component.eddcalculator.ui.calculators.eddCalculator.EddCalcModelImpl(null, null);
        // Each pair is an age in days and the expected range in days, placed on both sides of each
        // step: between 62 and 63, 111 and 112, 153 and 154, and 195 and 196; -3 shows that a
        // negative age gets the lowest range, 5.
        int[][] cases = {{-3, 5}, {62, 5}, {63, 7}, {111, 7}, {112, 10}, {153, 10}, {154, 14}, {195, 14}, {196, 21}};
        for (int[] c : cases) {
            assertEquals("age " + c[0], c[1], model.getDiscrepancyDependencyRangeFromGestAge(c[0]));
        }
    }

    @Test
    public void committeeOpinionOpensFromTheBookThatClaimsItsUrl() {
        openCalculator(R.id.edd_calc_lmp);
        pickDate(R.id.select_date, 2024, 1, 1);
        tap(activity.findViewById(R.id.calc_link));
        WebView page = (WebView) activity.findViewById(R.id.webview_about);
        // The committee text loads asynchronously, so the test polls AppStart.until for the
        // WebView's loaded data, with 10000 as the limit.
        assertTrue(AppStart.until(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null, 10000));
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(
                "is the most accurate way to establish or confirm the gestational age"));
        // While the panel is open, the close button replaces the back button in the title bar.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edd_titlebar_button_close).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.edd_titlebar_button_left).getVisibility());

        tap(activity.findViewById(R.id.edd_titlebar_button_close));
        assertEquals("Monday, October 07, 2024", text(R.id.result_date_tv));
        // Closing removes the panel and leaves one child in the container while keeping the
        // earlier result; a new date still recomputes, with 2024-01-02 giving 2024-10-08.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.edd_calc_container_layout)).getChildCount());
        pickDate(R.id.select_date, 2024, 1, 2);
        assertEquals("Tuesday, October 08, 2024", text(R.id.result_date_tv));
    }

    @Test
    @Config(qualifiers = "large-land")
    public void linkPanelClosedAtOnceLeavesTheHomeTappable() {
        start();
        dismissAbout();
        activity.findViewById(R.id.edd_calc_comitee_link).performClick();
        // On a large landscape screen the link opens in the bottom frame beside the home.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_frame_layout).getVisibility());
        activity.onBackPressed();
        AppStart.idle(500);
        // Backing out right after opening must also hide the mask over the home, or taps on the
        // home would be blocked.
        assertEquals(View.GONE, activity.findViewById(R.id.main_frame_mask).getVisibility());
    }

    @Test
    public void committeeOpinionWithoutComponentShowsToast() {
        // The book that claims the link's host is hidden on this device.
        FMSPreferences.setPreferenceBoolean("componentPrefs_8E7D6C5B-4A39-4281-9706-F5E4D3C2B105", "PDAV-FlagHidden", true);
        start();
        dismissAbout();
        tap(activity.findViewById(R.id.edd_calc_comitee_link));
        // The toast text is the only outcome checked when the link's book is hidden.
        assertEquals(activity.getString(R.string.link_cant_be_open), ShadowToast.getTextOfLatestToast());
    }
}
