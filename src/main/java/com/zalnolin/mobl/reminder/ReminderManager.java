package com.zalnolin.mobl.reminder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.mobl.R;

/**
 * Reminds the user when the content has not been updated for a long time. Made when the Library
 * tab opens; getInstance() is null before that.
 */
public class ReminderManager {

	private static final String kLastUpdatesTime = "lastUpdatesTime";
	/** Content not updated for this many days is old. */
	private static final int kReminderDays = 30;
	private static final long kDay = 24L * 60 * 60 * 1000;

	private static ReminderManager instance;

	private final Context context;

	private ReminderManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized ReminderManager getInstance(Context context) {
		// One per application (a new one when tests start a new application).
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new ReminderManager(context);
		}
		return instance;
	}

	public static ReminderManager getInstance() {
		return instance;
	}

	public void startCheckingLastUpdatesTime() {
		checkNeedReminderShow();
	}

	/** When the content was last brought up to date, in ms; 0 if never. */
	public long getLastUpdatesTime() {
		return context.getSharedPreferences(FMSPreferences.DEFAULT_PREFERENCES_NAME, 0).getLong(kLastUpdatesTime, 0);
	}

	public void setLastUpdatesTime(long time) {
		context.getSharedPreferences(FMSPreferences.DEFAULT_PREFERENCES_NAME, 0).edit().putLong(kLastUpdatesTime, time).apply();
	}

	/** Tells the user, in a toast, when the content is older than kReminderDays. */
	public void checkNeedReminderShow() {
		if (System.currentTimeMillis() - getLastUpdatesTime() < kReminderDays * kDay) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, context.getString(R.string.reminder_content_old, kReminderDays), Toast.LENGTH_LONG).show();
			}
		});
	}
}
