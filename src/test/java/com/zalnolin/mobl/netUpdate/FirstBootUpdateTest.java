package com.zalnolin.mobl.netUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLApplication;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.reminder.ReminderManager;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.activity.UpdateActivityFirstBoot;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import servers.CatalogServer;
import servers.StubServer;
import servers.UpdateServer;

/**
 * The first-boot update: a new bundle on the update server is installed and found by the
 * component manager; with nothing new the launcher follows at once; with the server down the
 * retry dialog shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MOBLApplication.class)
public class FirstBootUpdateTest {
	static final String GUIDE = "7A1B2C3D-4E5F-4061-8293-A4B5C6D7E801";
	private UpdateHost host;
	private ActivityController<UpdateActivityFirstBoot> controller;
	private UpdateActivityFirstBoot activity;

	@After
	public void tearDown() throws Exception {
		controller.pause().stop().destroy();
		host.stop();
		StubServer.stop();
	}

	private void firstBoot(File updates) throws Exception {
		if (updates != null) {
			StubServer.register("updater", new UpdateServer(updates, new CatalogServer(new File("stubs/test/servers/data/catalog/products.json")).disabled));
			StubServer.start();
		}
		if (BaseTargetFactory.getInstance() != null) BaseTargetFactory.getInstance().destroy();
		BaseTargetFactory.createInstance(RuntimeEnvironment.getApplication());
		host = new UpdateHost();
		controller = Robolectric.buildActivity(UpdateActivityFirstBoot.class).setup();
		activity = controller.get();
		host.runUntil(() -> activity.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	@Test
	public void newBundleIsInstalledAndFound() throws Exception {
		firstBoot(new File("stubs/test/servers/data/updates"));
		assertTrue(activity.isFinishing());
		Intent launcher = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(launcher);
		MOBLComponent guide = BaseTargetFactory.getInstance().componentManager().componentWithIdentifier(GUIDE);
		assertEquals("Practice Guide", guide.name());
		assertTrue(new File(MOBL.urlForInstalledComponents().getPath(), GUIDE + "/Icon.png").isFile());
	}

	@Test
	public void nothingNewGoesStraightOn() throws Exception {
		File empty = Files.createTempDirectory("updates").toFile();
		firstBoot(empty);
		assertTrue(activity.isFinishing());
		assertTrue(ReminderManager.getInstance(activity).getLastUpdatesTime() > 0);
		assertFalse(new File(MOBL.urlForInstalledComponents().getPath()).exists());
	}

	@Test
	public void serverDownShowsTheRetryDialog() throws Exception {
		firstBoot(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertFalse(activity.isFinishing());
	}
}
