package com.zalnolin.mobl.reminder;

import android.content.Context;

/**
 * Reminds the user when the content has not been updated for a long time. Made when the Library
 * tab opens; getInstance() is null before that.
 */
public class ReminderManager {

	private static ReminderManager instance;

	private final Context context;

	private ReminderManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized ReminderManager getInstance(Context context) {
		if (instance == null) {
			instance = new ReminderManager(context);
		}
		return instance;
	}

	public static ReminderManager getInstance() {
		return instance;
	}

	public void startCheckingLastUpdatesTime() {
	}
}
