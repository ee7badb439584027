/*
 * Checks the Library's reminder toast on a start where the last update time is 31 days back, and
 * checks that no toast appears on a plain start afterwards. start(false) leaves that time alone,
 * while start() resets it to now, which makes the second start the negative case.
 */
package com.zalnolin.mobl.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.zalnolin.mobl.R;
import com.zalnolin.mobl.target.BaseTargetFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.AppStart;

/** Opening the Library reminds the user of content older than 30 days, and only then. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

	@Test
	public void oldContentIsRemindedWhenTheLibraryOpens() {
		Application app = RuntimeEnvironment.getApplication();
		BaseTargetFactory.getInstance().getTargetConfig().setFirstLoad(false);
		// 31L makes the whole product long: 31 × 86,400,000 = 2,678,400,000 ms, which is beyond
		// the int maximum of 2,147,483,647.
		ReminderManager.getInstance(app).setLastUpdatesTime(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
		AppStart.start(false);
		AppStart.idle(100);
		assertEquals(app.getString(R.string.reminder_content_old, 30), ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		AppStart.start();
		AppStart.idle(100);
		assertNull(ShadowToast.getLatestToast());
	}
}
