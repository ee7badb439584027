/*
 * Opens this target's screens with plain Android calls. Error and confirmation alerts are shown as
 * dialogs. Intents open the PDF reader, the web component screen and the app's launcher. The print
 * framework prints a file. The launcher methods share launcherIntent and differ only in the task
 * flags they add.
 */
package com.zalnolin.mobl.target;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.zalnolin.jreader.bll.PdfHelper;
import com.zalnolin.mobl.pdf.JReaderSimpleListActivity;

import org.zalvatec.absmodel.target.AbsDelegateStartApplicationModules;
import org.zalvatec.absmodel.ui.activity.WebComponentActivity;

/**
 * The screens this target opens for its components.
 */
public class BaseDelegateStartApplicationModules extends AbsDelegateStartApplicationModules {

	@Override
	public void startErrorDialog(Context context, String title, String message) {
		// With a null handler, closing the dialog notifies nobody.
		startErrorDialog(context, title, message, null);
	}

	@Override
	public void startErrorDialog(Context context, String title, String message, final Handler onClose) {
		// The handler hears on dismiss, not on the OK click, so it gets message 0 however the
		// dialog closes, e.g. by OK or by the back key.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.setOnDismissListener(dialog -> {
					if (onClose != null) {
						onClose.sendEmptyMessage(0);
					}
				})
				.show();
	}

	/** Asks to leave the screen ("exitDlg"): OK finishes the activity. */
	@Override
	public void startDialog(final Context context, String tag, String title, String message, String extra) {
		// context must be an Activity, or the cast fails when OK is tapped.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> ((Activity) context).finish())
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	@Override
	public void startJreaderActivity(Context context, String title, String url) {
		context.startActivity(new Intent(context, JReaderSimpleListActivity.class).putExtra("url", url).putExtra("title", title));
	}

	@Override
	public void startWebInternalWidget(Context context, String url) {
		// The web screen reads the address from "urlToShow" and gets an empty title.
		context.startActivity(new Intent(context, WebComponentActivity.class).putExtra("urlToShow", url).putExtra("title", ""));
	}

	@Override
	public void startWebInternalWidgetBaseAnimation(Context context, String url) {
		startWebInternalWidget(context, url);
		// The transition must follow startActivity directly. A context that is not an Activity
		// opens the screen with the default animation.
		if (context instanceof Activity) {
			((Activity) context).overridePendingTransition(org.zalvatec.abstractionmodule.R.anim.bottom_to_top, org.zalvatec.abstractionmodule.R.anim.hold);
		}
	}

	@Override
	public void startLauncherActivityClearTop(Context context, Bundle extras) {
		// Finishes any activities that sit above the launcher in the current task.
		context.startActivity(launcherIntent(context, extras).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	@Override
	public void startLauncherActivityInNewTask(Context context, Bundle extras) {
		// Clears the whole task so the launcher becomes its root. NEW_TASK also allows starting
		// from a context that is not an Activity.
		context.startActivity(launcherIntent(context, extras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
	}

	@Override
	public void startPritDialog(Context context, String title, Uri file, String mimeType) {
		new PdfHelper(context).createWebPrintJobWithPrintFramework(file.getPath());
	}

	/** The manifest's launcher activity, with the extras when there are any. */
	private Intent launcherIntent(Context context, Bundle extras) {
		// The package must declare a launcher activity; otherwise this intent is null.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (extras != null) {
			intent.putExtras(extras);
		}
		return intent;
	}
}
