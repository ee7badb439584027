package com.zalnolin.mobl.target;

import android.content.Context;
import android.content.Intent;

import com.zalnolin.mobl.ui.activity.BaseTabActivity;

/**
 * A target's launcher: which tabs it has, what each shows, and what choosing one or going back
 * does. BaseTabActivity keeps the stack of tabs chosen and calls push and pop.
 */
public abstract class DelegatLauncherConfig {

	/** The activity a tab shows, or null for a tab that push handles itself. */
	public abstract Intent getIntentForTabId(Context context, int tabId);

	public abstract void addLauncherTabs(BaseTabActivity activity);

	public abstract void refreshTabStrings(BaseTabActivity activity);

	/**
	 * A tab's activity is its content already (BaseTabActivity.addTab), so choosing it needs
	 * nothing more.
	 */
	public void push(BaseTabActivity activity, String tabId, Intent intent) {
	}

	/** Back: leaves the current tab for the one chosen before it. */
	public void pop(BaseTabActivity activity) {
		activity.stack.pop();
		activity.getTabHost().setCurrentTabByTag(activity.stack.peek().id);
	}

	/** The tab that shows a component, or -1. */
	public abstract int getTabIdForComponentId(String componentId);
}
