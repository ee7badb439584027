package com.zalnolin.mobl.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.zalnolin.mobl.R;

/**
 * The app's simple alert dialogs. A handler is sent a message only for the button the user taps.
 * An activity shown inside a tab of the launcher shows its dialogs on the launcher.
 */
public class DialogHelper {

	public static void showErrorWindow(Context context, String message, String button) {
		new AlertDialog.Builder(host(context)).setMessage(message).setPositiveButton(button, null).show();
	}

	/** Sends onConfirm an empty message when the user confirms; cancel does nothing. */
	public static void showMessageWindow(Context context, String title, String message, final Handler onConfirm) {
		new AlertDialog.Builder(host(context)).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onConfirm.sendEmptyMessage(0);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	public static void ShowMessageWindow(Context context, String title, String message) {
		new AlertDialog.Builder(host(context)).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/** Sends what 0 for retry, 1 for close. */
	public static void showErrorWithRetryWindow(Context context, String error, Handler handler) {
		showChoice(context, error, R.string.dialog_button_retry, 0, R.string.dialog_button_close, 1, handler);
	}

	/** Asks whether to stop the updates: sends what 1 for yes (stop), 0 for no (keep updating). */
	public static void showDialogCancelUpdates(Context context, Handler handler) {
		showChoice(context, context.getString(R.string.dialog_cancel_updates_message), android.R.string.yes, 1,
				android.R.string.no, 0, handler);
	}

	private static void showChoice(Context context, String message, int positive, final int positiveWhat,
			int negative, final int negativeWhat, final Handler handler) {
		new AlertDialog.Builder(host(context)).setMessage(message).setCancelable(false)
				.setPositiveButton(positive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.sendEmptyMessage(positiveWhat);
					}
				}).setNegativeButton(negative, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.sendEmptyMessage(negativeWhat);
					}
				}).show();
	}

	private static Context host(Context context) {
		if (context instanceof Activity && ((Activity) context).getParent() != null) {
			return ((Activity) context).getParent();
		}
		return context;
	}
}
