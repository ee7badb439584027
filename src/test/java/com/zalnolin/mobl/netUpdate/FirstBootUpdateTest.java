package com.zalnolin.mobl.netUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.reminder.ReminderManager;
import com.zalnolin.mobl.ui.activity.UpdateActivityFirstBoot;

import java.io.File;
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

import host.AppStart;
import servers.CatalogServer;
import servers.StubServer;
import servers.UpdateServer;

/**
 * The app's first start: the launcher hands over to the update screen, which installs what the
 * update server holds and starts the launcher again; with nothing new it goes straight on; with
 * the server down it shows the retry dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstBootUpdateTest {
	static final File UPDATES = new File("stubs/test/servers/data/updates");
	static final String GUIDE = "7A1B2C3D-4E5F-4061-8293-A4B5C6D7E801";
	private UpdateHost host;
	private ActivityController<UpdateActivityFirstBoot> update;

	@After
	public void tearDown() throws Exception {
		update.pause().stop().destroy();
		host.stop();
		StubServer.stop();
	}

	/** Starts the app as on first boot and runs the update screen until it ends or shows a dialog. */
	private UpdateActivityFirstBoot firstBoot(File updates) throws Exception {
		if (updates != null) {
			StubServer.register("updater", new UpdateServer(updates, new CatalogServer(new File("stubs/test/servers/data/catalog/products.json")).disabled));
			StubServer.start();
		}
		ActivityController<Activity> launcher = AppStart.start(false);
		assertTrue(launcher.get().isFinishing());
		Intent intent = AppStart.startedActivity(1000);
		assertEquals(UpdateActivityFirstBoot.class.getName(), intent.getComponent().getClassName());
		host = new UpdateHost();
		update = Robolectric.buildActivity(UpdateActivityFirstBoot.class, intent).setup();
		host.runUntil(() -> update.get().isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
		return update.get();
	}

	/** The launcher the update screen started, with its Library grid's names. */
	private static List<String> relaunchedLibrary() throws Exception {
		Intent intent = AppStart.startedActivity(1000);
		ActivityController<? extends Activity> launcher = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		AppStart.until(() -> !AppStart.gridNames(AppStart.library(launcher.get())).isEmpty(), 10000);
		return AppStart.gridNames(AppStart.library(launcher.get()));
	}

	@Test
	public void aNewBundleIsInstalledAndShownInTheLibrary() throws Exception {
		assertTrue(firstBoot(UPDATES).isFinishing());
		assertTrue(new File(MOBL.urlForInstalledComponents().getPath(), GUIDE + "/Icon.png").isFile());
		assertTrue(relaunchedLibrary().contains("Practice Guide"));
	}

	@Test
	public void withNothingNewTheLauncherFollowsAtOnce() throws Exception {
		UpdateActivityFirstBoot activity = firstBoot(Files.createTempDirectory("updates").toFile());
		assertTrue(activity.isFinishing());
		assertTrue(ReminderManager.getInstance(activity).getLastUpdatesTime() > 0);
		assertFalse(relaunchedLibrary().contains("Practice Guide"));
	}

	@Test
	public void withTheServerDownTheRetryDialogShows() throws Exception {
		UpdateActivityFirstBoot activity = firstBoot(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(activity.getString(R.string.dialog_button_retry), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertFalse(activity.isFinishing());
	}
}
