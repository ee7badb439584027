/*
 * The host's part for a launcher whose tabs hold activities (Android's TabHost, TabActivity,
 * ActivityGroup and LocalActivityManager), which Robolectric does not run: its own shadows of the
 * first four are simplified (indicators never reach the TabWidget, intent content is never
 * started), and the framework's LocalActivityManager fails inside ActivityThread. The empty shadows
 * let the framework's code run; Manager starts each tab's activity with Robolectric, its parent set
 * to the tab activity, as LocalActivityManager would. Registered for every test in
 * robolectric.properties.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

public final class TabHostShadows {

	private TabHostShadows() {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity {
	}

	@Implements(LocalActivityManager.class)
	public static class Manager {
		@RealObject
		private LocalActivityManager real;
		private final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<>();
		private final Set<ActivityController<? extends Activity>> resumed = new HashSet<>();
		private ActivityController<? extends Activity> current;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			ActivityController<? extends Activity> controller = started.get(id);
			if (controller == null) {
				Class<? extends Activity> type;
				try {
					type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				} catch (ClassNotFoundException e) {
					throw new IllegalArgumentException(e);
				}
				controller = Robolectric.buildActivity(type, intent);
				shadowOf(controller.get()).setParent(ReflectionHelpers.<Activity>getField(real, "mParent"));
				controller.create().start().postCreate(null);
				started.put(id, controller);
			}
			if (current != null && current != controller && resumed.remove(current)) {
				current.pause();
			}
			current = controller;
			if (resumed.add(controller)) {
				controller.resume();
			}
			return controller.get().getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> controller = started.get(id);
			return controller == null ? null : controller.get();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : current.get();
		}

		@Implementation
		protected void dispatchResume() {
			if (current != null && resumed.add(current)) {
				current.resume();
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (current != null && resumed.remove(current)) {
				current.pause();
			}
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> controller : started.values()) {
				if (resumed.remove(controller)) {
					controller.pause();
				}
				controller.stop().destroy();
			}
			started.clear();
			current = null;
		}
	}
}
