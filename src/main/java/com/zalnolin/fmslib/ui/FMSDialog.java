package com.zalnolin.fmslib.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** Dialogs in a theme the caller chooses. */
public class FMSDialog {

	/** Shows a message with a positive and a negative button; a null listener just closes. */
	public static AlertDialog showDialogWithCustomTheme(Context context, int themeResId, String message,
			String positiveText, DialogInterface.OnClickListener positiveListener,
			String negativeText, DialogInterface.OnClickListener negativeListener) {
		AlertDialog dialog = new AlertDialog.Builder(context, themeResId)
				.setMessage(message)
				.setPositiveButton(positiveText, positiveListener)
				.setNegativeButton(negativeText, negativeListener)
				.create();
		dialog.show();
		return dialog;
	}
}
