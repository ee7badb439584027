/*
 * Drives the Library grid under Robolectric and checks what a tap on a component's cell leads to:
 * an intent for the web page activity, a confirmation or refusal dialog, a kill-switch alert, or
 * no launch at all. startApp registers the kill-switch service with the stub server, starts the
 * server and only then starts the app, and stopServices stops the server and destroys the target
 * factory after each test. The helpers refusal, message and press read and answer the dialogs a
 * launch raises. Most tests install extra bundles through InstalledBundles and wait for their
 * cells with AppStart's polling.
 */
package com.zalnolin.mobl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalnolin.fmslib.telemetry.FMSTelemetry;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.activity.LibraryActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.zalvatec.absmodel.ui.activity.WebComponentActivity;

import host.AppStart;
import servers.KillSwitchService;
import servers.StubServer;

/** Issue 4: a tap on a grid cell launches the component through the loader. */
@RunWith(RobolectricTestRunner.class)
public class ComponentLaunchTest {

    /**
     * The launcher activity's controller, kept so a test can restart the app; library is the
     * LibraryActivity that AppStart finds inside it.
     */
    private ActivityController<Activity> launcher;
    private LibraryActivity library;

    @Before
    public void startApp() throws Exception {
        // The service is registered before StubServer.start and before AppStart.start, so it is in
        // place from the app's first start-up.
        StubServer.register("killswitch", new KillSwitchService());
        StubServer.start();
        launcher = AppStart.start();
        library = AppStart.library(launcher.get());
    }

    @After
    public void stopServices() throws Exception {
        StubServer.stop();
        // This process ends here: a launch left waiting (a dialog still open) goes with it.
        BaseTargetFactory.getInstance().destroy();
    }

    /** Taps the installed component's cell once it shows and answers the alert that refuses the launch. */
    private String refusal(String name) throws Exception {
        // A new cell shows only once the Library has rebuilt its grid after the install, so the
        // tap waits for it, giving up after 5000.
        AppStart.until(() -> AppStart.cell(library, name) != null, 5000);
        // A refused launch starts no activity, so tap returns null, and the refusal is the latest
        // dialog shown.
        assertNull(AppStart.tap(library, name));
        return message(ShadowDialog.getLatestDialog());
    }

    private static String message(Dialog dialog) {
        // A plain AlertDialog gives its message through the shadow; any other dialog is taken to
        // use the library's own layout, with the text in its tv_message view.
        if (dialog instanceof AlertDialog) {
            return shadowOf((AlertDialog) dialog).getMessage().toString();
        }
        return ((TextView) dialog.findViewById(com.zalnolin.fmslib.R.id.tv_message)).getText().toString();
    }

    /** Clicks the visible button with this text. */
    static boolean press(View view, String text) {
        // Depth-first search of the view tree; only a shown Button whose text matches exactly is
        // clicked, so a hidden button with the same label is passed over.
        if (view instanceof Button && view.isShown() && ((Button) view).getText().toString().equals(text)) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Returns at the first subtree that clicked something, so at most one button is
                // pressed.
                if (press(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        // False when no shown button with this text exists anywhere below view; callers assert on
        // it so a missing button fails the test.
        return false;
    }

    @Test
    public void urlComponentOpensInTheWebViewAndIsCounted() {
        // A URL component's launch yields the started intent, whose extras carry the page address
        // and the title for the page's bar.
        Intent opened = AppStart.tap(library, "Patient Resources");
        assertNotNull(opened);
        assertEquals(WebComponentActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("file:///android_asset/components/Resources/index.html", opened.getStringExtra("urlToShow"));
        assertEquals("Patient Resources", opened.getStringExtra("title"));
        // The launch is counted in the telemetry entry appended last, which carries this
        // component's identifier.
        JSONObject last = FMSTelemetry.entries().get(FMSTelemetry.entries().size() - 1);
        assertEquals("component launched", last.optString("event"));
        assertEquals("6A1B2C3D-4E5F-4A6B-9C7D-8E9F0A1B2C05", last.optString("componentId"));
    }

    /**
     * The qualifiers give a narrow portrait phone screen of 320dp by 480dp.
     */
    @Test
    @Config(qualifiers = "w320dp-h480dp-port")
    public void theWebPagesBarShowsAllItsControlsOnANarrowPhone() {
        WebComponentActivity page = Robolectric.buildActivity(WebComponentActivity.class, AppStart.tap(library, "Patient Resources")).setup().get();
        // The bar is found as the share button's parent; each child's right edge must lie within
        // the bar's width, so no control is clipped off the side.
        ViewGroup bar = (ViewGroup) page.findViewById(org.zalvatec.abstractionmodule.R.id.ImageButtonWeb_share).getParent();
        for (int i = 0; i < bar.getChildCount(); i++) {
            assertTrue(bar.getChildAt(i).getRight() <= bar.getWidth());
        }
    }

    @Test
    public void aPageLinkThatNoAppCanOpenLeavesThePageOpen() {
        WebComponentActivity page = Robolectric.buildActivity(WebComponentActivity.class, AppStart.tap(library, "Patient Resources")).setup().get();
        // With checkActivities on, starting an intent that no activity resolves throws, as on a
        // device, instead of only being recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        android.webkit.WebView view = page.findViewById(org.zalvatec.abstractionmodule.R.id.WebView_Component);
        // True means the WebView client took the link itself instead of loading it; the page must
        // then stay open although no app could take the link.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "market://details?id=org.example"));
        assertFalse(page.isFinishing());
    }

    @Test
    public void aUrlTheWebViewCannotShowGoesToAnotherAppAfterTheBundlesConfirmation() throws Exception {
        // The package manager is told a mail app answers VIEW intents for this address, so the
        // launch has an app to go to.
        Uri mail = Uri.parse("mailto:office@example.org");
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "org.example.mail";
        mailApp.activityInfo.name = "Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, mail), mailApp);
        // Type 5 with a MOBL-ComponentURL key, as in installUrlComponent, makes a URL component;
        // the two confirmation keys give the dialog's title and message.
        InstalledBundles.install("mail-the-office", "Mail the Office", 5, "<key>MOBL-ComponentURL</key><string>" + mail + "</string>"
                + "<key>Launch Confirmation Title</key><string>Leave the app?</string>"
                + "<key>Launch Confirmation Message</key><string>Your mail app opens.</string>");
        AppStart.until(() -> AppStart.cell(library, "Mail the Office") != null, 5000);

        // The tap starts nothing yet: it only raises the confirmation dialog.
        assertNull(AppStart.tap(library, "Mail the Office"));
        Dialog confirmation = ShadowDialog.getLatestDialog();
        assertEquals("Your mail app opens.", message(confirmation));
        // Pressing Open hands the address on, and startedActivity waits up to 5000 for the
        // resulting VIEW intent.
        assertTrue(press(confirmation.getWindow().getDecorView(), "Open"));
        Intent opened = AppStart.startedActivity(5000);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(mail, opened.getData());
    }

    @Test
    public void aLockedComponentWithoutLicenceIsRefused() throws Exception {
        // The locked flag with no licence gives the generic unknown-reason refusal.
        InstalledBundles.installUrlComponent("locked-sample", "Locked Sample", "<key>PDAV-FlagLocked</key><true/>");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.launcher_alert_failed_launch_message_unknown_reason),
                refusal("Locked Sample"));
    }

    @Test
    public void aUrlComponentWithoutAUrlIsRefused() throws Exception {
        // Type 5 with no URL key: the refusal is the 'other' message format filled with the code
        // 2.
        InstalledBundles.install("no-url-sample", "No Address", 5, "");
        assertEquals(String.format(RuntimeEnvironment.getApplication().getString(R.string.launcher_alert_failed_launch_message_other), "2"),
                refusal("No Address"));
    }

    @Test
    public void aComponentWhoseClassIsMissingIsRefused() throws Exception {
        // Type 3, like the EDD calculator's bundle in ComponentManagerTest, names its class
        // through NSPrincipalClass; no class of this name exists.
        InstalledBundles.install("no-class-sample", "No Class", 3, "<key>NSPrincipalClass</key><string>NoSuchComponent</string>");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.launcher_alert_failed_launch_message_unknown_reason),
                refusal("No Class"));
    }

    @Test
    public void theKillSwitchAlertsAbortsOrKillsTheLaunch() throws Exception {
        // One bundle for each kill-switch case the test checks; the wait is on the last one
        // installed.
        InstalledBundles.installUrlComponent("killswitch-test-alert", "Revised", "");
        InstalledBundles.installUrlComponent("killswitch-test-abort", "Withdrawn", "");
        InstalledBundles.installUrlComponent("killswitch-test-kill", "Removed", "");
        AppStart.until(() -> AppStart.cell(library, "Removed") != null, 5000);

        // alert: the message, then the launch goes on once it is tapped through.
        assertNull(AppStart.tap(library, "Revised"));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("This content is being revised.", message(alert));
        assertTrue(press(alert.getWindow().getDecorView(), "OK"));
        assertNotNull(AppStart.startedActivity(5000));
        // The pause gives the first launch time to end before the next tap, since a tap during a
        // running launch is ignored (see aTapWhileAnotherLaunchRunsIsIgnored).
        AppStart.idle(500);

        // abort: the message, and no launch.
        assertNull(AppStart.tap(library, "Withdrawn"));
        Dialog abort = ShadowDialog.getLatestDialog();
        assertEquals("This content has been withdrawn.", message(abort));
        assertTrue(press(abort.getWindow().getDecorView(), "OK"));
        // A shorter wait is enough here, as no intent is expected at all.
        assertNull(AppStart.startedActivity(1000));

        // kill: no launch, and the launch ends (a later one still runs).
        AppStart.cell(library, "Removed").performClick();
        assertNull(AppStart.startedActivity(1500));
        // A later launch still yields an intent, so the killed launch did not leave the loader
        // busy.
        assertNotNull(AppStart.tap(library, "Patient Resources"));
    }

    @Test
    public void aTapWhileAnotherLaunchRunsIsIgnored() {
        BaseTargetFactory factory = BaseTargetFactory.getInstance();
        MOBLComponent resources = factory.componentManager().componentWithIdentifier("6A1B2C3D-4E5F-4A6B-9C7D-8E9F0A1B2C05");
        // A launch is started directly through the loader, and while it runs a second cell is
        // clicked.
        factory.getComponentLoader().launchComponent(resources, new MOBLComponentLaunchMethodNormal(), library);
        AppStart.cell(library, "Member Resources").performClick();
        assertEquals("file:///android_asset/components/Resources/index.html", AppStart.startedActivity(10000).getStringExtra("urlToShow"));
        AppStart.idle(1000);
        // No sign-in dialog: the members-only component's launch never started.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The username field belongs to the sign-in dialog a members-only launch shows; no
            // shown dialog may contain it.
            assertNull(dialog.findViewById(zalnorix.acog.activity.R.id.username));
        }
    }

    @Test
    public void theLibraryAsksTheKillSwitchAboutTheAppAndShowsItsAlert() {
        // The service's rules kill version 0.9 of the app.
        Application app = RuntimeEnvironment.getApplication();
        // The version name is lowered before the restart so the app reports 0.9 on its next start.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        AppStart.restart(launcher);
        // Polls for up to ten seconds until the latest dialog carries the kill-switch service's
        // message for that version.
        assertTrue(AppStart.until(() -> ShadowDialog.getLatestDialog() != null
                && "Please install the latest version of the app.".equals(message(ShadowDialog.getLatestDialog())), 10000));
    }

    @Test
    public void theAboutTabLaunchesTheAboutComponentAgainWhenTappedOnIt() {
        TabActivity tabs = (TabActivity) launcher.get();
        // Tab 1 holds the About component; the first click launches it.
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        assertNotNull(AppStart.startedActivity(10000));
        AppStart.idle(500);
        // After the first launch has settled, a second click on the already selected tab must
        // start the component again and not be dropped as a reselection.
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        Intent again = AppStart.startedActivity(10000);
        assertNotNull(again);
        assertTrue(again.getStringExtra("urlToShow").endsWith("components/About/about.html"));
    }
}
