/*
 * Starts the app as its host does, for the tests and the start example. Robolectric has already
 * made the manifest's application (ACOGApplication) for the test; start() builds the manifest's
 * launcher activity (MAIN/LAUNCHER) and shows it, then idles the main looper until the Library tab
 * has filled its grid. Use:
 *
 *   ActivityController<Activity> launcher = AppStart.start();
 *   LibraryActivity library = AppStart.library(launcher.get());
 *   List<String> names = AppStart.gridNames(library);          // the grid's order, page by page
 *   Intent opened = AppStart.tap(library, "EDD Calculator");   // what the launch started, or null
 *   Intent next = AppStart.startedActivity(10000);              // waits for an activity to start
 *   launcher = AppStart.restart(launcher);                      // as a new start of the app
 *   AppStart.start(false);  // as on the first boot: the launcher hands over to the update screen
 *
 * tap() clicks the component's grid cell and idles the main looper while the launch's threads
 * run, until an activity is started or a dialog other than the launch's spinner shows (10 s at
 * most); the dialog, if any, is then
 * ShadowDialog.getLatestDialog(). idle(ms) and until(condition, ms) idle the looper the same way.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.graggableGridView.Page;
import com.zalnolin.mobl.graggableGridView.PagedDragDropGrid;
import com.zalnolin.mobl.reminder.ReminderManager;
import com.zalnolin.mobl.search.SearchManager;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.activity.LibraryActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

public final class AppStart {

	private AppStart() {
	}

	public static ActivityController<Activity> start() {
		return start(true);
	}

	/** afterFirstBoot false: as on the first boot, when the launcher hands over to the update screen. */
	public static ActivityController<Activity> start(boolean afterFirstBoot) {
		Application app = RuntimeEnvironment.getApplication();
		// Tests share the JVM: a factory left by an earlier test's application is that process's.
		BaseTargetFactory factory = BaseTargetFactory.getInstance();
		if (factory != null && factory.getApplicationContext() != app.getApplicationContext()) {
			newProcess();
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (afterFirstBoot) {
			BaseTargetFactory.getInstance().getTargetConfig().setFirstLoad(false);
			ReminderManager.getInstance(app).setLastUpdatesTime(System.currentTimeMillis());
		}
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> type;
		try {
			type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		@SuppressWarnings("unchecked")
		ActivityController<Activity> launcher = (ActivityController<Activity>) Robolectric.buildActivity(type, launch).setup();
		until(() -> !afterFirstBoot || library(launcher.get()) != null && !gridNames(library(launcher.get())).isEmpty(), 10000);
		return launcher;
	}

	/** Closes the launcher and starts the app again, its application included. */
	public static ActivityController<Activity> restart(ActivityController<Activity> launcher) {
		launcher.pause().stop().destroy();
		newProcess();
		return start();
	}

	/** Drops what the process before kept in statics (its factory, its search), as a new process would. */
	private static void newProcess() {
		if (BaseTargetFactory.getInstance() != null) {
			BaseTargetFactory.getInstance().destroy();
		}
		SearchManager.destroy();
		RuntimeEnvironment.getApplication().onCreate();
	}

	/** The Library, tab "0" of the launcher. */
	public static LibraryActivity library(Activity launcher) {
		return (LibraryActivity) ((ActivityGroup) launcher).getLocalActivityManager().getActivity("0");
	}

	public static PagedDragDropGrid grid(LibraryActivity library) {
		return (PagedDragDropGrid) library.findViewById(R.id.gridComponents);
	}

	/** The names in the grid, page by page. */
	public static List<String> gridNames(LibraryActivity library) {
		List<String> names = new ArrayList<>();
		PagedDragDropGrid grid = grid(library);
		if (grid != null && grid.getAdapter() != null) {
			for (Page page : grid.getAdapter().getPages()) {
				for (MOBLComponent component : page.getItems()) {
					names.add(component.name());
				}
			}
		}
		return names;
	}

	/** The grid cell of the component with this name, or null. */
	public static View cell(LibraryActivity library, String name) {
		return find(grid(library), name);
	}

	private static View find(View view, String name) {
		if (view.getTag() instanceof MOBLComponent && ((MOBLComponent) view.getTag()).name().equals(name)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the component's cell; returns the intent of the activity its launch started, or null. */
	public static Intent tap(LibraryActivity library, String name) {
		View cell = cell(library, name);
		if (cell == null) {
			throw new IllegalArgumentException("no grid cell for " + name + " in " + gridNames(library));
		}
		Application app = RuntimeEnvironment.getApplication();
		while (shadowOf(app).getNextStartedActivity() != null) {
			// the activities started before the tap
		}
		Dialog dialogBefore = ShadowDialog.getLatestDialog();
		cell.performClick();
		until(() -> shadowOf(app).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != dialogBefore
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 10000);
		return shadowOf(app).getNextStartedActivity();
	}

	/** Taps the cell and returns the intent of the activity the launch started, waiting past its spinner. */
	public static Intent open(LibraryActivity library, String name) {
		Intent opened = tap(library, name);
		return opened != null ? opened : startedActivity(10000);
	}

	/** Starts the app and opens the component from the Library grid: the intent it started. */
	public static Intent open(String name) {
		return open(library(start().get()), name);
	}

	/** Idles until an activity is started (millis at most); returns its intent, or null. */
	public static Intent startedActivity(long millis) {
		Application app = RuntimeEnvironment.getApplication();
		until(() -> shadowOf(app).peekNextStartedActivity() != null, millis);
		return shadowOf(app).getNextStartedActivity();
	}

	/** Idles for millis of both the clock and the main looper's time, however slow the machine. */
	public static void idle(long millis) {
		long end = System.currentTimeMillis() + millis, looperEnd = SystemClock.uptimeMillis() + millis;
		until(() -> System.currentTimeMillis() >= end && SystemClock.uptimeMillis() >= looperEnd, 60000);
	}

	/** Idles the main looper until the condition holds or the time is up; returns the condition. */
	public static boolean until(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}
}
