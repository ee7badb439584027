package com.zalnolin.mobl.ui.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.target.DelegatLauncherConfig;

import java.util.Stack;

/**
 * A launcher whose tabs the target's DelegatLauncherConfig adds (addTab), each showing the activity
 * of the config's getIntentForTabId; a tab with no intent shows nothing itself (the config's push
 * opens something else for it). stack holds the tabs chosen, the current one on top: each tab
 * chosen is pushed onto it and handed to the config's push; back goes to the config's pop while
 * there is a tab to go back to, and leaves the launcher after that.
 */
public class BaseTabActivity extends TabActivity implements TabHost.OnTabChangeListener {

	/** A tab pushed: its id and the intent shown in it. */
	public static class TabEntry {
		public final String id;
		public final Intent intent;

		public TabEntry(String id, Intent intent) {
			this.id = id;
			this.intent = intent;
		}
	}

	public final Stack<TabEntry> stack = new Stack<TabEntry>();

	private final SparseArray<Intent> tabIntents = new SparseArray<Intent>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getTabHost().setOnTabChangedListener(this);
	}

	protected DelegatLauncherConfig launcherConfig() {
		return BaseTargetFactory.getInstance().getDelegatLauncherConfig();
	}

	/** Adds tab id (its tag is the id as a string) with its label and icon. */
	public void addTab(int id, int labelRes, int iconRes) {
		Intent intent = launcherConfig().getIntentForTabId(this, id);
		tabIntents.put(id, intent);
		TabHost.TabSpec spec = getTabHost().newTabSpec(String.valueOf(id))
				.setIndicator(getString(labelRes), getResources().getDrawable(iconRes));
		if (intent != null) {
			spec.setContent(intent);
		} else {
			spec.setContent(new TabHost.TabContentFactory() {
				@Override
				public View createTabContent(String tag) {
					return new View(BaseTabActivity.this);
				}
			});
		}
		getTabHost().addTab(spec);
	}

	/** Labels tab id again, e.g. after a change of language. */
	public void refreshTab(int id, int labelRes, int iconRes) {
		View indicator = getTabWidget().getChildTabViewAt(id);
		if (indicator == null) {
			return;
		}
		TextView label = (TextView) indicator.findViewById(android.R.id.title);
		if (label != null) {
			label.setText(labelRes);
		}
		ImageView icon = (ImageView) indicator.findViewById(android.R.id.icon);
		if (icon != null) {
			icon.setImageResource(iconRes);
		}
	}

	public void hideTitleBar() {
		if (getActionBar() != null) {
			getActionBar().hide();
		}
	}

	/**
	 * A tab chosen is pushed, unless it is the one already on top (as after pop).
	 */
	@Override
	public void onTabChanged(String tabId) {
		if (!stack.isEmpty() && stack.peek().id.equals(tabId)) {
			return;
		}
		Intent intent = tabIntents.get(Integer.parseInt(tabId));
		stack.push(new TabEntry(tabId, intent));
		launcherConfig().push(this, tabId, intent);
	}

	@Override
	public void onBackPressed() {
		if (stack.size() > 1) {
			launcherConfig().pop(this);
		} else {
			super.onBackPressed();
		}
	}
}
