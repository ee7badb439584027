/*
 * Sets up a three-tab launcher: tab 0 is the Library, tab 1 is About and tab 2 is Preferences.
 * Tabs 0 and 2 open ordinary activities through getIntentForTabId. Tab 1 has no activity; the
 * About component is found by its fixed identifier and launched instead. getTabIdForComponentId
 * maps that component back to tab 1, so component and tab stay linked in both directions.
 */
package org.zalnorix.acog.bll.target;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentLaunchMethodNormal;
import com.zalnolin.mobl.reminder.ReminderManager;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.target.DelegatLauncherConfig;
import com.zalnolin.mobl.ui.activity.BaseTabActivity;
import com.zalnolin.mobl.ui.activity.LibraryActivity;
import com.zalnolin.mobl.ui.fragment.preference.FragmentActivityPreference;

import org.zalvatec.component.vreader.R;

public class ACOGDelegateLauncherConfig  extends DelegatLauncherConfig{
	
	/**
	 * Fixed identifier of the About component. Both launch paths look it up with this value, and
	 * getTabIdForComponentId compares against it.
	 */
	private static  String kAboutComponentId = "434f4731-FE10-4532-BF7C-9B896E3E5590";
	
	@Override
	public Intent getIntentForTabId(Context context, int tabId) {
		Intent intent = null;
		// Tab ids must match the ones given to addTab below. Tab 1 and any unknown id return null,
		// so callers get no activity intent for About.
		switch (tabId) {
		case 0: //--- Library ---
			// The reminder's last-update-time check starts each time the Library intent is built,
			// not only on the first call.
			intent = new Intent(context          , LibraryActivity.class);
			//--- start checking last update time ---
			ReminderManager.getInstance(context).startCheckingLastUpdatesTime();
			break;
		case 1: // About
			break;
		case 2: //--- Preferences ---
			intent = new Intent(context          , FragmentActivityPreference.class);
			break;
		}
		return intent;
	}
	
	@Override
	public void addLauncherTabs(final BaseTabActivity activity) {
		//-- adding Library tab --
		activity.addTab(0, R.string.lancher_tab_Library,R.drawable.lancher_tab_home);
		//-- adding About tab --
		activity.addTab(1, R.string.lancher_tab_About,zalnorix.acog.activity.R.drawable.lancher_tab_about);
		//-- adding Preference tab --
		activity.addTab(2, R.string.lancher_tab_Account,R.drawable.lancher_tab_pref);
		
		// Child 1 of the tab widget is the About tab added above. A click while the About entry
		// ("1") is on top of the activity's stack relaunches the About component. Otherwise the
		// click only switches to tab 1.
		activity.getTabWidget().getChildAt(1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(activity.stack.peek().id.equals("1")){
					MOBLComponent comp = BaseTargetFactory.getInstance().componentManager().componentWithIdentifier(kAboutComponentId);
					BaseTargetFactory.getInstance().getComponentLoader().launchComponent(comp, new MOBLComponentLaunchMethodNormal(), activity);
				}else{
					activity.getTabHost().setCurrentTab(1);
				}
			}
		});
		
		
	}
	
	@Override
	public void refreshTabStrings(BaseTabActivity activity) {
		//-- refreshing Library tab --
		activity.refreshTab(0, R.string.lancher_tab_Library,R.drawable.lancher_tab_home);
		//-- refreshing About tab --
		activity.refreshTab(1, R.string.lancher_tab_About,zalnorix.acog.activity.R.drawable.lancher_tab_about);
		//-- refreshing Preference tab --
		activity.refreshTab(2, R.string.lancher_tab_Account,R.drawable.lancher_tab_pref);
	}
	
	@Override
	public void push(BaseTabActivity activity,String tabId, Intent intent) {
		// An About push with no intent, which is what getIntentForTabId yields for tab 1, bypasses
		// the tab stack and launches the About component. Only this path sets component mode
		// before launching; the tab-click relaunch does not.
		if(tabId.equals("1")&&intent==null){
			MOBLComponent comp = BaseTargetFactory.getInstance().componentManager().componentWithIdentifier(kAboutComponentId);
			comp.setMoblMode(MOBL.MOBLMode.MOBLModeComponent);
			BaseTargetFactory.getInstance().getComponentLoader().launchComponent(comp, new MOBLComponentLaunchMethodNormal(), activity);
		}else{
			super.push(activity, tabId, intent);
			// When an intent is pushed onto the About tab, it is shown without the title bar.
			if(tabId.equals("1")){
				activity.hideTitleBar();
			}
		}
	}
	@Override
	public void pop(BaseTabActivity activity) {
		super.pop(activity);
	}
	
	@Override
	public int getTabIdForComponentId(String componentId) {
		// This is the reverse of the About mapping; every other component id gives -1.
		if(componentId.equals(kAboutComponentId)){
			return 1;
		}
		return -1;
	}
	
}
