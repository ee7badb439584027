/*
 * Drives the launcher's tab host through AppStart. It checks the three tab labels and the Library
 * grid of visible components, tab switching and back, and the About tab's launch of a web page. It
 * also checks relabelling after a locale change, and the Account tab's sign-out and a language
 * choice that applies on the next start. Each test starts the app itself and reads the shown child
 * activity through TabActivity.
 */
package com.zalnolin.mobl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.activity.LibraryActivity;
import com.zalnolin.mobl.ui.fragment.preference.FragmentActivityPreference;
import com.zalnolin.mobl.utils.LocaleManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.zalnorix.acog.ACOGMember;
import org.zalvatec.absmodel.ui.activity.WebComponentActivity;

import host.AppStart;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	/**
	 * Reads each tab indicator's android.R.id.title view in tab order, so the list compares
	 * directly with the expected labels.
	 */
	private static List<String> tabLabels(Activity launcher) {
		TabWidget tabs = ((TabActivity) launcher).getTabWidget();
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			labels.add(((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
		}
		return labels;
	}

	/**
	 * The child activity the tab host shows now; it changes when a tab indicator is clicked.
	 */
	private static Activity currentTab(Activity launcher) {
		return ((TabActivity) launcher).getCurrentActivity();
	}

	@Test
	public void startShowsTheThreeTabsAndTheLibraryGridOfVisibleComponents() {
		ActivityController<Activity> launcher = AppStart.start();

		assertEquals(Arrays.asList("Library", "About", "Account"), tabLabels(launcher.get()));
		LibraryActivity library = AppStart.library(launcher.get());
		// The Library is local activity "0"; it being current confirms the launcher opens on the
		// first tab.
		assertSame(library, currentTab(launcher.get()));

		List<String> visible = new ArrayList<>();
		for (MOBLComponent component : BaseTargetFactory.getInstance().componentManager().visibleComponents()) {
			visible.add(component.name());
		}
		List<String> grid = AppStart.gridNames(library);
		// The grid, flattened page by page, must match the component manager's visible list in
		// content and order.
		assertEquals(visible, grid);
		assertTrue(grid.toString(), grid.containsAll(Arrays.asList("Contacts", "EDD Calculator", "Immunizations",
				"Indicated Deliveries", "List of Links", "Practice Book")));
		// About is reached through its tab, so its component must not appear in the grid.
		assertFalse("the hidden About component", grid.contains("About"));

		ImageView icon = (ImageView) AppStart.cell(library, "EDD Calculator").findViewById(R.id.image_view_icon);
		assertNotNull(icon.getDrawable());
		assertNotNull(((ImageView) library.findViewById(R.id.HeaderImage)).getDrawable());
	}

	@Test
	public void tabsSwitchBothWaysAndBackReturnsToTheTabBefore() {
		ActivityController<Activity> launcher = AppStart.start();
		TabWidget tabs = ((TabActivity) launcher.get()).getTabWidget();

		tabs.getChildTabViewAt(2).performClick();
		assertTrue(currentTab(launcher.get()) instanceof FragmentActivityPreference);
		tabs.getChildTabViewAt(0).performClick();
		assertTrue(currentTab(launcher.get()) instanceof LibraryActivity);

		tabs.getChildTabViewAt(2).performClick();
		// Back from the Account tab returns to the Library instead of finishing the launcher.
		launcher.get().onBackPressed();
		assertTrue(currentTab(launcher.get()) instanceof LibraryActivity);
		assertFalse(launcher.get().isFinishing());
	}

	@Test
	public void aboutTabOpensTheAboutComponent() {
		ActivityController<Activity> launcher = AppStart.start();
		((TabActivity) launcher.get()).getTabWidget().getChildTabViewAt(1).performClick();
		// The About tab starts a separate activity rather than showing a child, and this waits up
		// to 10 s for it.
		Intent opened = AppStart.startedActivity(10000);
		assertNotNull(opened);
		assertEquals(WebComponentActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getStringExtra("urlToShow").endsWith("components/About/about.html"));
	}

	@Test
	public void aLocaleChangeRelabelsTheTabs() {
		ActivityController<Activity> launcher = AppStart.start();
		// New qualifiers followed by configurationChange recreate the launcher under the French
		// locale.
		RuntimeEnvironment.setQualifiers("fr");
		launcher.configurationChange();
		assertEquals(Arrays.asList("Bibliothèque", "À propos", "Compte"), tabLabels(launcher.get()));
	}

	@Test
	public void accountTabShowsTheMemberLogsOutAndSetsTheLanguageOfTheNextStart() {
		ActivityController<Activity> launcher = AppStart.start();
		String prefs = FMSPreferences.DEFAULT_PREFERENCES_NAME;
		// Stored before the Account tab is opened, so the tab reads a signed-in member when it
		// first shows.
		FMSPreferences.setPreferenceString(prefs, "ACOGMember/username", "jane@example.org");
		FMSPreferences.setPreferenceString(prefs, "ACOGMember/authorizationToken", "t0ken");
		FMSPreferences.setPreferenceString(prefs, "ACOGMember/memberExpiry", "2099-01-01T00:00:00");

		((TabActivity) launcher.get()).getTabWidget().getChildTabViewAt(2).performClick();
		Activity account = currentTab(launcher.get());
		TextView member = (TextView) account.findViewById(R.id.account_member);
		assertEquals("Signed in as jane@example.org", member.getText().toString());

		// Logout must clear both the token and the username, and it must relabel the same member
		// view.
		account.findViewById(R.id.account_logout).performClick();
		assertFalse(ACOGMember.member().isTokenExist());
		assertEquals("", ACOGMember.member().username());
		assertEquals("Not signed in", member.getText().toString());

		RadioGroup languages = (RadioGroup) account.findViewById(R.id.account_language);
		((RadioButton) languages.findViewWithTag("fr")).performClick();
		assertEquals("fr", FMSPreferences.preferenceString(prefs, LocaleManager.kSavedLanguage));
		// restart destroys the launcher and runs the application's onCreate again, so the first
		// label shows the saved language in use.
		launcher = AppStart.restart(launcher);
		assertEquals("Bibliothèque", tabLabels(launcher.get()).get(0));
	}
}
