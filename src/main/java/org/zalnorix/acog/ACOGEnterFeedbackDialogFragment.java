/*
 * Extends the base feedback dialog so that the send button gathers the email, the free-text
 * reasons and the two reason checkboxes into an ACOGFeedback, adds the configured user identifier
 * and passes it to the host activity. The email field is prefilled from configuration and may be
 * hidden for logged-in users. That visibility is set once in onCreateView and later decides
 * whether the click handler validates the email.
 */
package org.zalnorix.acog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.fmslib.ui.FMSEnterFeedbackDialogFragment;
import com.zalnolin.mobl.MOBL;

import org.zalvatec.abstractionmodule.R;

public class ACOGEnterFeedbackDialogFragment extends FMSEnterFeedbackDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        FMSEditText editText = (FMSEditText) view.findViewById(R.id.edt_feedback_form_email);

        FMSEditText extraReasons = (FMSEditText) view.findViewById(R.id.edt_feedback_form_extra_reasons);
        CheckBox checkBox1stReason = (CheckBox) view.findViewById(zalnorix.acog.activity.R.id.checkBox_feedback_form_1st_reason);
        CheckBox checkBox2ndReason = (CheckBox) view.findViewById(zalnorix.acog.activity.R.id.checkBox_feedback_form_2nd_reason);

        String userEmail = MOBL.config().customizations().userEmail();
        // Without a configured email, the field keeps whatever the base layout put there.
        if (userEmail != null) {
            editText.setText(userEmail);
        }

        setEmailVisibility(editText);

        // Setting a listener here replaces any click listener the base class attached to the same
        // button.
        view.findViewById(R.id.btn_feedback_form_send).setOnClickListener (v -> {
            // If the host activity is missing or does not implement the listener, the click does
            // nothing and the dialog stays open.
            if (getActivity() != null && getActivity() instanceof FMSEnterFeedbackDialogFragment.FeedBackFormDialogFragmentListener) {
                FMSEnterFeedbackDialogFragment.FeedBackFormDialogFragmentListener target = (FMSEnterFeedbackDialogFragment.FeedBackFormDialogFragmentListener) getActivity();

                //invalid email input
                if (editText.getVisibility() == View.VISIBLE && !isValidEmail(editText.getText().toString())) {
                    showInvalidEmailDialog();
                    return;
                }

                // The flag is cleared before dismiss() so it already reads false while the dialog
                // is being dismissed.
                isCanceled = false;
                dismiss();
                ACOGFeedback formData = new ACOGFeedback();
                formData.email = editText.getText().toString();
                formData.text = extraReasons.getText().toString();
                // The mapping is crossed: the second checkbox feeds disappointingFunctionality and
                // the first feeds informationNotFound.
                formData.disappointingFunctionality = checkBox2ndReason.isChecked();
                formData.informationNotFound = checkBox1stReason.isChecked();
                formData.userIdentifier = MOBL.config().customizations().userIdentifier();
                target.onFeedBackFormSend(formData);

            }
        });

        return view;
    }

    protected void setEmailVisibility(View emailEditText) {
        Boolean hideEmail = MOBL.config().booleanForKey("feedback/hideEmailForLoggedUser", false);
        // The field is hidden only when the config flag is true and the user identifier is
        // non-empty; a null or empty identifier leaves it visible, so email validation still
        // applies.
        if (hideEmail) {
            String userId = MOBL.config().customizations().userIdentifier();
            if (userId != null && !userId.isEmpty()) {
                emailEditText.setVisibility(View.GONE);
            }
        }
    }

}
