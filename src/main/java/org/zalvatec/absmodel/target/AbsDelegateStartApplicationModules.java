package org.zalvatec.absmodel.target;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

/**
 * The screens the components open through the target: errors, dialogs, the document reader, the
 * in-app browser, the launcher and printing. A target's delegate implements them.
 */
public abstract class AbsDelegateStartApplicationModules {

	public abstract void startErrorDialog(Context context, String title, String message);

	/** The handler gets a message when the dialog closes. */
	public abstract void startErrorDialog(Context context, String title, String message, Handler onClose);

	public abstract void startDialog(Context context, String tag, String title, String message, String extra);

	public abstract void startJreaderActivity(Context context, String title, String url);

	public abstract void startWebInternalWidget(Context context, String url);

	public abstract void startWebInternalWidgetBaseAnimation(Context context, String url);

	public abstract void startLauncherActivityClearTop(Context context, Bundle extras);

	public abstract void startLauncherActivityInNewTask(Context context, Bundle extras);

	public abstract void startPritDialog(Context context, String title, Uri file, String mimeType);
}
