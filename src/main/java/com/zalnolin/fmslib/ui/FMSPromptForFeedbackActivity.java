/*
 * Shows a yes/no prompt when the activity is created. "No" finishes the activity, and "yes" shows
 * the application's feedback form fragment under FORM_TAG. When the form reports a send,
 * onFeedBackFormSend turns the feedback into JSON with Gson and POSTs it to the URI in the "uri"
 * intent extra. On success or failure, done shows a toast and then finishes the activity.
 */
package com.zalnolin.fmslib.ui;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.R;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.net.ResponseListener;
import com.zalnolin.fmslib.net.feedback.FMSFeedback;

import java.io.InputStream;

/**
 * Asks whether the user wants to give feedback; if so shows the application's feedback form and
 * POSTs what it sends, as JSON, to the feedback service given in the "uri" extra.
 */
public class FMSPromptForFeedbackActivity extends FMSActivity
		implements FMSEnterFeedbackDialogFragment.FeedBackFormDialogFragmentListener {

	private static final String FORM_TAG = "feedbackForm";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a configuration change the fragment manager restores the form by itself, so the
		// prompt is shown only when no form is already present; otherwise a second question would
		// appear over the form.
		if (savedInstanceState != null && getSupportFragmentManager().findFragmentByTag(FORM_TAG) != null) {
			return;
		}
		FMSAlertController prompt = new FMSAlertController(this, getString(R.string.fms_feedback_prompt_title),
				getString(R.string.fms_feedback_prompt_message), FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
		prompt.addAction(new FMSAlertAction(getString(R.string.fms_feedback_prompt_no),
				FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, new FMSAlertAction.FMSAlertActionHandler() {
					public void handler(FMSAlertAction action) {
						finish();
					}
				}));
		prompt.addAction(new FMSAlertAction(getString(R.string.fms_feedback_prompt_yes),
				FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, new FMSAlertAction.FMSAlertActionHandler() {
					public void handler(FMSAlertAction action) {
						FMSApplication.getInstance().getEnterFeedbackDialogFragment()
								.show(getSupportFragmentManager(), FORM_TAG);
					}
				}));
		// The prompt cannot be dismissed by back or an outside tap, so only its two actions end
		// it: the activity either finishes or moves on to the form.
		prompt.setCancelable(false);
		prompt.show();
	}

	@Override
	public void onFeedBackFormSend(FMSFeedback feedback) {
		String uri = getIntent().getStringExtra("uri");
		Request request = new Request.Builder().url(Uri.parse(uri).toString())
				.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(feedback)))
				.build();
		// The listener's callbacks go through done, which posts to the UI thread, so the toast and
		// finish() run there whichever thread the callback arrives on.
		new OkhttpClientServerFactory().sendRequest(request, new ResponseListener() {
			public void onResponseReceivedSuccess(InputStream inputStream) {
				done(R.string.fms_feedback_sent);
			}

			public void onResponseReceivedError(String message) {
				Log.e(FMSApplication.APP_LOG_TAG, "feedback not sent: " + message);
				done(R.string.fms_feedback_not_sent);
			}
		});
	}

	private void done(final int messageId) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The toast uses the application context rather than this activity, which finishes
				// on the next line.
				Toast.makeText(FMSApplication.appContext(), messageId, Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}
}
