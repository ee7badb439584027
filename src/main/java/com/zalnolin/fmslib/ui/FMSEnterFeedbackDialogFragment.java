package com.zalnolin.fmslib.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnolin.fmslib.R;
import com.zalnolin.fmslib.net.feedback.FMSFeedback;

/**
 * The feedback form: an email address, the reasons and a text. Send hands an FMSFeedback to the
 * host activity (a FeedBackFormDialogFragmentListener). Closing the form any other way counts as
 * cancelled, and a prompt activity behind it finishes.
 */
public class FMSEnterFeedbackDialogFragment extends DialogFragment {

	public interface FeedBackFormDialogFragmentListener {
		void onFeedBackFormSend(FMSFeedback feedback);
	}

	protected boolean isCanceled = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fms_feedback_form_layout, container, false);
		final FMSEditText email = (FMSEditText) view.findViewById(R.id.edt_feedback_form_email);
		final FMSEditText text = (FMSEditText) view.findViewById(R.id.edt_feedback_form_extra_reasons);
		view.findViewById(R.id.btn_feedback_form_send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!(getActivity() instanceof FeedBackFormDialogFragmentListener)) {
					return;
				}
				if (email.getVisibility() == View.VISIBLE && !isValidEmail(email.getText().toString())) {
					showInvalidEmailDialog();
					return;
				}
				isCanceled = false;
				dismiss();
				FMSFeedback feedback = new FMSFeedback();
				feedback.email = email.getText().toString();
				feedback.text = text.getText().toString();
				((FeedBackFormDialogFragmentListener) getActivity()).onFeedBackFormSend(feedback);
			}
		});
		return view;
	}

	public boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public void showInvalidEmailDialog() {
		FMSAlertController alert = new FMSAlertController(getActivity(),
				getString(R.string.fms_feedback_invalid_email_title), getString(R.string.fms_feedback_invalid_email_message),
				FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
		alert.addAction(new FMSAlertAction(getString(R.string.fms_ok), FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
		alert.show();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (isCanceled && getActivity() instanceof FMSPromptForFeedbackActivity) {
			getActivity().finish();
		}
	}
}
