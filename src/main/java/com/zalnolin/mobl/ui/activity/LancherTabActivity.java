package com.zalnolin.mobl.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.zalnolin.mobl.reminder.ReminderManager;
import com.zalnolin.mobl.target.BaseTargetConfig;
import com.zalnolin.mobl.target.BaseTargetFactory;

/**
 * The app's launcher: the tabs of the target's DelegatLauncherConfig. It opens the search screen
 * (SearchScreenActivity) for the Library's quick-search bar, and for a search URL handed to it
 * in the extra "dataString" (as the first-boot update screen hands on the URL it was opened
 * with), whose first path segment is the term.
 */
public class LancherTabActivity extends BaseTabActivity {

	private static final String kDataString = "dataString";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// First load, or content never fetched: the update screen first; it starts the launcher again.
		BaseTargetConfig config = BaseTargetFactory.getInstance().getTargetConfig();
		if (config.isNeedToBootUpdateActivity(ReminderManager.getInstance(this).getLastUpdatesTime())) {
			config.setFirstLoad(false);
			startActivity(new Intent(this, UpdateActivityFirstBoot.class).setData(getIntent().getData()));
			finish();
			return;
		}
		launcherConfig().addLauncherTabs(this);
		openDataString(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		openDataString(intent);
	}

	private void openDataString(Intent intent) {
		String dataString = intent.getStringExtra(kDataString);
		if (dataString != null) {
			startSearchActivity(dataString);
		}
	}

	/** Opens the search screen; a search URL (or null) is handed on as its "dataString". */
	public void startSearchActivity(String dataString) {
		Intent intent = new Intent(this, SearchScreenActivity.class);
		if (dataString != null) {
			intent.putExtra(kDataString, dataString);
		}
		startActivity(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		launcherConfig().refreshTabStrings(this);
	}
}
