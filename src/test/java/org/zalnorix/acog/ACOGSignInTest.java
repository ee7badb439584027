/*
 * Drives the members-only grid cell through its sign-in dialog, with local killswitch and
 * authentication services registered on StubServer before each test. A test taps the cell once the
 * previous launch's spinner is gone, finds the dialog by its visible username field, fills and
 * submits it, then checks the started page intent, the latest alert's message or the member stored
 * in preferences. Several tests write the member's preference keys directly before a tap, to set
 * up a stored sign-in and its age. Teardown stops the services and destroys the target factory, so
 * a launch still waiting on a dialog ends with the test.
 */
package org.zalnorix.acog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.activity.LibraryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import host.AppStart;
import servers.AuthenticationService;
import servers.KillSwitchService;
import servers.StubServer;
import zalnorix.acog.activity.R;

/** Issue 5: the members-only component (MOBL-PrelaunchClass ACOGPrelaunch) asks for a sign-in. */
@RunWith(RobolectricTestRunner.class)
public class ACOGSignInTest {

    /**
     * Grid label of the members-only cell, the cell each test taps.
     */
    private static final String MEMBERS_ONLY = "Member Resources";
    /**
     * The urlToShow extra carried by the intent of a launch that succeeds; every success check
     * compares against it.
     */
    private static final String PAGE = "file:///android_asset/components/Members/index.html";

    private LibraryActivity library;

    @Before
    public void startApp() throws Exception {
        StubServer.register("killswitch", new KillSwitchService());
        StubServer.register("authentication", new AuthenticationService());
        StubServer.start();
        // The Library activity is taken from the launcher built by AppStart.start(), after the
        // services are up; the test helpers find the cell in it.
        library = AppStart.library(AppStart.start().get());
    }

    @After
    public void stopServices() throws Exception {
        StubServer.stop();
        // This process ends here: a launch left waiting (a dialog still open) goes with it.
        BaseTargetFactory.getInstance().destroy();
    }

    /** Waits for the launch under way to end (its spinner gone). */
    private static void launchEnded() {
        // Polls for up to 10000 ms until no ProgressDialog among the shown dialogs is still
        // showing. The result is ignored, so a spinner that never goes only costs the full wait;
        // the 100 ms idle then runs queued UI work.
        AppStart.until(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()), 10000);
        AppStart.idle(100);
    }

    /** Taps the component and waits for the sign-in dialog. */
    private Dialog tapForLogin() {
        launchEnded();
        // The tap comes after launchEnded, so it never lands while an earlier launch is still
        // running.
        AppStart.cell(library, MEMBERS_ONLY).performClick();
        // until returns false on timeout; asserting it makes a missing dialog fail here rather
        // than return null to the caller.
        assertTrue(AppStart.until(() -> login() != null, 10000));
        return login();
    }

    /** The sign-in dialog on screen with its form, or null. */
    private static Dialog login() {
        // Scans every dialog shown so far and returns the first that is still showing with a
        // visible username field, so dismissed dialogs and alerts without the form are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View username = dialog.findViewById(R.id.username);
            if (dialog.isShowing() && username != null && username.getVisibility() == View.VISIBLE) {
                return dialog;
            }
        }
        return null;
    }

    /** Types the pair, taps Sign In, and returns the page opened or null. */
    private static Intent signIn(Dialog dialog, String username, String password) {
        ((EditText) dialog.findViewById(R.id.username)).setText(username);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        // Captured before the click, so a new alert can be told apart from the dialog that was
        // already latest.
        Dialog before = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.loginButton).performClick();
        // Waits up to 10000 ms for either outcome: a started activity, which means success, or a
        // latest dialog different from before, which means an alert. peekNextStartedActivity
        // leaves the intent queued.
        AppStart.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                || ShadowDialog.getLatestDialog() != before, 10000);
        // getNextStartedActivity removes the intent from the queue, so later calls see only later
        // starts; it is null when the sign-in ended in an alert.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The message of the alert shown last (an FMSAlertController). */
    private static String alertMessage() {
        // Relies on the alert being the latest dialog, which holds once signIn has returned on a
        // new dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(com.zalnolin.fmslib.R.id.tv_message)).getText().toString();
    }

    private static String daysAgo(int days) {
        // Example: daysAgo(31) formats now minus 31 × 86,400,000 = 2,678,400,000 ms in the default
        // time zone, with no zone suffix, the same shape as the memberExpiry value checked below.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    @Test
    public void aRightSignInLaunchesTheComponentAndKeepsTheMember() {
        Intent opened = signIn(tapForLogin(), "jane.doe@example.org", "ob-gyn-2024");
        assertNotNull(opened);
        assertEquals(PAGE, opened.getStringExtra("urlToShow"));
        // The member is read back from what the sign-in stored, so these checks cover the saved
        // userid, expiry and token, not just the dialog's outcome.
        ACOGMember member = ACOGMember.member();
        assertEquals("100234", member.userid());
        assertEquals("2099-12-31T00:00:00", member.memberExpiry());
        assertTrue(member.isTokenExist());
        assertTrue(member.isValidUser());
    }

    @Test
    public void wrongPairsAreRefusedWithTheServersReasonAndCancelEndsTheLaunch() {
        Dialog dialog = tapForLogin();
        // The same dialog is reused for all three pairs: it stays open after each refusal, and
        // each alert replaces the latest dialog that signIn waits for.
        assertNull(signIn(dialog, "jane.doe@example.org", "guess"));
        assertEquals("The username or password is incorrect", alertMessage());
        assertNull(signIn(dialog, "", ""));
        assertEquals("Please enter your username and password", alertMessage());
        assertNull(signIn(dialog, "old.member@example.org", "renew-me"));
        assertEquals("This ACOG member account has expired", alertMessage());
        // No refusal stores a token, the expired account included.
        assertFalse(ACOGMember.member().isTokenExist());

        // Cancel must close the form without raising another alert, so the latest dialog must
        // still be this one afterwards.
        Dialog alertBefore = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cancelButton).performClick();
        AppStart.idle(1000);
        assertFalse(dialog.isShowing());
        assertEquals("no failure alert", alertBefore, ShadowDialog.getLatestDialog());
        // The launch has ended: the next tap asks again.
        assertNotNull(tapForLogin());
    }

    @Test
    public void laterUsesLaunchOfflineThenAfterKeepaliveAndAnEndedMembershipAsksAgain() {
        // The started intent is discarded; only the stored member matters here.
        signIn(tapForLogin(), "jane.doe@example.org", "ob-gyn-2024");
        // Kept so the keepalive's renewal below shows up as a changed token.
        String token = ACOGMember.member().authorizationToken();

        // Within the offline window: no request, no dialog.
        assertEquals(PAGE, tapAndWait());

        // After it: the keepalive renews the token and the component launches.
        FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "ACOGMember/lastSuccessfulAuth", daysAgo(31));
        // With lastSuccessfulAuth pushed back 31 days the window is over, so this tap goes through
        // the keepalive and must still open the page.
        assertEquals(PAGE, tapAndWait());
        // (The member is updated after the launch goes on.)
        assertTrue(AppStart.until(() -> !token.equals(ACOGMember.member().authorizationToken()), 5000));

        // A membership the server says has ended clears the member and asks for a sign-in.
        FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "ACOGMember/username", "old.member@example.org");
        // The username is switched to the expired account and the last sign-in aged again, so the
        // next keepalive is refused.
        FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "ACOGMember/lastSuccessfulAuth", daysAgo(31));
        assertNotNull(tapForLogin());
        assertFalse(ACOGMember.member().isTokenExist());
        // The refusal drops the token but keeps the username.
        assertEquals("old.member@example.org", ACOGMember.member().username());
    }

    private String tapAndWait() {
        launchEnded();
        // Only the urlToShow extra of the intent AppStart.open returns for the cell is compared.
        return AppStart.open(library, MEMBERS_ONLY).getStringExtra("urlToShow");
    }

    @Test
    public void withoutNetworkTheLoginSaysSoAndAStoredMembershipStillOpens() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Setting the active network info to null leaves the app with no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNull(signIn(tapForLogin(), "jane.doe@example.org", "ob-gyn-2024"));
        assertEquals("You must have an active network connection in order to log in", alertMessage());
        // Cancelling ends this launch before the stored-member tap below.
        login().findViewById(R.id.cancelButton).performClick();

        // A stored membership past the offline window, whose keepalive can't be sent, opens offline.
        String prefs = FMSPreferences.DEFAULT_PREFERENCES_NAME;
        // All four member keys are written, and the last sign-in is aged 31 days, so a keepalive
        // is due but cannot be sent without a network.
        FMSPreferences.setPreferenceString(prefs, "ACOGMember/username", "jane.doe@example.org");
        FMSPreferences.setPreferenceString(prefs, "ACOGMember/authorizationToken", "stored-token");
        FMSPreferences.setPreferenceString(prefs, "ACOGMember/memberExpiry", "2099-12-31T00:00:00");
        FMSPreferences.setPreferenceString(prefs, "ACOGMember/lastSuccessfulAuth", daysAgo(31));
        assertEquals(PAGE, tapAndWait());
    }

    @Test
    public void helpOpensTheHelpPageAndEndsTheLaunch() {
        Dialog dialog = tapForLogin();
        dialog.findViewById(R.id.loginHelp).performClick();
        // Waits up to 5000 ms for the activity the help link starts.
        Intent help = AppStart.startedActivity(5000);
        assertEquals("file:///android_asset/files/login_help.html", help.getStringExtra("urlToShow"));
        // The launch is not left waiting: the next tap asks again.
        AppStart.idle(500);
        assertNotNull(tapForLogin());
    }
}
