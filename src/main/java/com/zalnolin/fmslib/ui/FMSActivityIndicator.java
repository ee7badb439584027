package com.zalnolin.fmslib.ui;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * A modal busy spinner over an activity, with an optional title and message. show() and hide()
 * may be called from any thread; the work is done on the activity's UI thread.
 */
public class FMSActivityIndicator {

	private final Activity activity;
	private final String title;
	private final String message;
	private ProgressDialog dialog;

	public FMSActivityIndicator(Activity activity, String title, String message) {
		this.activity = activity;
		this.title = title;
		this.message = message;
	}

	public void show() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (dialog == null && !activity.isFinishing()) {
					dialog = new ProgressDialog(activity);
					dialog.setTitle(title);
					dialog.setMessage(message);
					dialog.setIndeterminate(true);
					dialog.setCancelable(false);
					dialog.show();
				}
			}
		});
	}

	public void hide() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (dialog != null) {
					if (dialog.isShowing() && !activity.isDestroyed()) {
						dialog.dismiss();
					}
					dialog = null;
				}
			}
		});
	}
}
