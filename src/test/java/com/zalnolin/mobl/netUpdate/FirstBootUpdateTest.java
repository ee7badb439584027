/*
 * Runs the app's first start: AppStart.start(false) brings up the launcher, which finishes and
 * starts UpdateActivityFirstBoot, and the test builds that activity from the started intent and
 * drives it through an UpdateHost given the free space and network type to report. firstBoot
 * registers an UpdateServer over a folder of bundles, or no server when the folder is null, and
 * returns once the update screen finishes or a dialog shows. relaunchedLibrary builds the launcher
 * the update screen started and reads its grid names, and withdrawn plants an installed bundle the
 * server does not hold. tearDown stops the activity, then the host, then the stub server.
 */
package com.zalnolin.mobl.netUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.TextView;

import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.reminder.ReminderManager;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.activity.UpdateActivityFirstBoot;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import host.AppStart;
import servers.CatalogServer;
import servers.StubServer;
import servers.UpdateServer;

/**
 * The app's first start: the launcher hands over to the update screen, which installs what the
 * update server holds, runs the server's RPCs and starts the launcher again. Over mobile data it
 * waits for Continue; with nothing new it goes straight on; too little free space or the server
 * down end in the retry dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstBootUpdateTest {
	/**
	 * Folder of bundles the update server offers; tests pass an empty temporary folder instead
	 * when there should be nothing new.
	 */
	static final File UPDATES = new File("stubs/test/servers/data/updates");
	static final String GUIDE = "7A1B2C3D-4E5F-4061-8293-A4B5C6D7E801";
	private UpdateServer server;
	private UpdateHost host;
	private ActivityController<UpdateActivityFirstBoot> update;

	@After
	public void tearDown() throws Exception {
		update.pause().stop().destroy();
		host.stop();
		StubServer.stop();
	}

	/** Starts the app as on first boot and runs the update screen until it ends or shows a dialog. */
	private UpdateActivityFirstBoot firstBoot(File updates, long freeBytes) throws Exception {
		return firstBoot(updates, freeBytes, ConnectivityManager.TYPE_WIFI);
	}

	private UpdateActivityFirstBoot firstBoot(File updates, long freeBytes, int network) throws Exception {
		if (updates != null) {
			// The UpdateServer is handed the catalog server's disabled set.
			server = new UpdateServer(updates, new CatalogServer(new File("stubs/test/servers/data/catalog/products.json")).disabled);
			StubServer.register("updater", server);
			StubServer.start();
		}
		ActivityController<Activity> launcher = AppStart.start(false);
		// On a first start the launcher must finish at once, and its next started activity must be
		// the update screen.
		assertTrue(launcher.get().isFinishing());
		Intent intent = AppStart.startedActivity(1000);
		assertEquals(UpdateActivityFirstBoot.class.getName(), intent.getComponent().getClassName());
		// The host is built before the activity's setup, with the free space and network type this
		// test wants.
		host = new UpdateHost(freeBytes, network);
		update = Robolectric.buildActivity(UpdateActivityFirstBoot.class, intent).setup();
		// Runs until the screen finishes or any dialog shows, so the error and confirmation cases
		// return with their dialog open.
		host.runUntil(() -> update.get().isFinishing() || ShadowDialog.getLatestDialog() != null);
		return update.get();
	}

	/** The launcher the update screen started, with its Library grid's names. */
	private static List<String> relaunchedLibrary() throws Exception {
		Intent intent = AppStart.startedActivity(1000);
		// The launcher class is read from the intent, not fixed, and built with that intent.
		ActivityController<? extends Activity> launcher = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		// Waits up to ten seconds for a non-empty grid, since the names fill in after setup.
		AppStart.until(() -> !AppStart.gridNames(AppStart.library(launcher.get())).isEmpty(), 10000);
		return AppStart.gridNames(AppStart.library(launcher.get()));
	}

	/** An installed component, Old Guide, that the update server no longer holds. */
	private static File withdrawn() throws Exception {
		File withdrawn = new File(MOBL.urlForInstalledComponents().getPath(), "withdrawn");
		withdrawn.mkdirs();
		// A minimal plist: type 5, deletable, with no URL key, under an identifier the update
		// server does not hold.
		Files.write(new File(withdrawn, "Info.plist").toPath(), ("<plist version=\"1.0\"><dict><key>PDAV-UniqueID</key><string>withdrawn</string>"
				+ "<key>PDAV-ComponentType</key><integer>5</integer><key>PDAV-ComponentName</key><string>Old Guide</string>"
				+ "<key>PDAV-FlagCanBeDeleted</key><true/></dict></plist>").getBytes(StandardCharsets.UTF_8));
		BaseTargetFactory.getInstance().refreshComponentManagerComponents();
		return withdrawn;
	}

	@Test
	public void aNewBundleIsInstalledAndShownInTheLibraryAndAWithdrawnOneIsRemoved() throws Exception {
		File withdrawn = withdrawn();
		// 1L << 30 is 1073741824 bytes of free space, ample for the bundle.
		assertTrue(firstBoot(UPDATES, 1L << 30).isFinishing());
		assertTrue(new File(MOBL.urlForInstalledComponents().getPath(), GUIDE + "/Icon.png").isFile());
		assertFalse(withdrawn.exists());
		List<String> library = relaunchedLibrary();
		assertTrue(library.contains("Practice Guide"));
		assertFalse(library.contains("Old Guide"));
		String told = String.join("\n", server.received);
		// The server's log must start with the first-time report, name the guide as installed and
		// hold an rpc-result entry with 1 after its first token; the joined log is the failure
		// message.
		assertTrue(told, told.startsWith("first-time ") && told.contains("installed " + GUIDE) && told.matches("(?s).*rpc-result \\S+ 1.*"));
	}

	@Test
	public void withTooLittleFreeSpaceTheInstallIsRefused() throws Exception {
		// 1000 bytes of free space are too few, so the dialog carries the no-space message and the
		// guide's folder is never created.
		UpdateActivityFirstBoot activity = firstBoot(UPDATES, 1000);
		assertEquals(activity.getString(R.string.error_no_spcae),
				((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
		assertFalse(new File(MOBL.urlForInstalledComponents().getPath(), GUIDE).exists());
	}

	@Test
	public void overMobileDataTheUpdateWaitsForContinue() throws Exception {
		// Over mobile data the screen stops at a dialog whose first horizontal button is Continue,
		// and the activity stays open.
		UpdateActivityFirstBoot activity = firstBoot(UPDATES, 1L << 30, ConnectivityManager.TYPE_MOBILE);
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.initial_update_no_wifi_message), ((TextView) alert.findViewById(com.zalnolin.fmslib.R.id.tv_message)).getText().toString());
		assertFalse(activity.isFinishing());
		Button proceed = alert.findViewById(com.zalnolin.fmslib.R.id.button_1_horizontal);
		assertEquals(activity.getString(R.string.initial_update_no_wifi_continue), proceed.getText().toString());
		proceed.performClick();
		// After Continue the host runs until the screen finishes, and the guide's folder must then
		// exist.
		host.runUntil(activity::isFinishing);
		assertTrue(new File(MOBL.urlForInstalledComponents().getPath(), GUIDE).isDirectory());
	}

	@Test
	public void withNothingNewTheLauncherFollowsAtOnce() throws Exception {
		// An empty temporary folder gives the server nothing to offer.
		UpdateActivityFirstBoot activity = firstBoot(Files.createTempDirectory("updates").toFile(), 1L << 30);
		assertTrue(activity.isFinishing());
		// The last-update time is stamped even when nothing was installed.
		assertTrue(ReminderManager.getInstance(activity).getLastUpdatesTime() > 0);
		assertFalse(relaunchedLibrary().contains("Practice Guide"));
	}

	@Test
	public void aWithdrawalWithNothingToDownloadIsCarriedOutAndReported() throws Exception {
		File withdrawn = withdrawn();
		// With nothing to download the withdrawn bundle is still deleted and the RPC result
		// reported.
		assertTrue(firstBoot(Files.createTempDirectory("updates").toFile(), 1L << 30).isFinishing());
		assertFalse(withdrawn.exists());
		assertFalse(relaunchedLibrary().contains("Old Guide"));
		assertTrue(String.join("\n", server.received).matches("(?s).*rpc-result \\S+ 1.*"));
	}

	@Test
	public void withTheServerDownTheRetryDialogShows() throws Exception {
		// null skips registering and starting any server, so the update request has nothing to
		// reach.
		UpdateActivityFirstBoot activity = firstBoot(null, 1L << 30);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(activity.getString(R.string.dialog_button_retry), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertFalse(activity.isFinishing());
	}
}
