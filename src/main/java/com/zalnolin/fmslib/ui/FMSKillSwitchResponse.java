package com.zalnolin.fmslib.ui;

import android.app.Activity;
import android.app.Dialog;

import com.zalnolin.fmslib.R;

import org.json.JSONObject;

/**
 * The kill-switch service's verdict (see FMSKillSwitchClient for the reply format): what to do
 * and the alert to show the user for alert, abort and kill.
 */
public class FMSKillSwitchResponse {

	public enum Actions { ok, kill, alert, abort }

	private final Actions action;
	private final String title;
	private final String message;
	private Dialog alert;

	FMSKillSwitchResponse(JSONObject reply) {
		action = Actions.valueOf(reply.optString("action", "ok"));
		title = reply.optString("title", "");
		message = reply.optString("message", "");
	}

	public Actions action() {
		return action;
	}

	/** Builds the alert with one OK action that calls the completion, and keeps it. */
	public Dialog alert(Activity activity, final FMSKillSwitchAlertCompletion completion) {
		FMSAlertController controller = new FMSAlertController(activity, title, message,
				FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
		controller.addAction(new FMSAlertAction(activity.getString(R.string.fms_ok),
				FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
				new FMSAlertAction.FMSAlertActionHandler() {
					public void handler(FMSAlertAction action) {
						completion.completion();
					}
				}));
		controller.setCancelable(false);
		alert = controller;
		return alert;
	}

	/** The alert last built by alert(Activity, ...). */
	public Dialog alert() {
		return alert;
	}
}
