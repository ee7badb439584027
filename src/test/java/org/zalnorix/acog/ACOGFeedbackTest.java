package org.zalnorix.acog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.ui.FMSPromptForFeedbackActivity;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.activity.LibraryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.zalvatec.component.indicateddeliveries.activity.IDLauncherActivity;

import host.AppStart;
import servers.FeedbackService;
import servers.KillSwitchService;
import servers.StubServer;

/** Issue 6: the feedback prompt after launches of a counting component, and the ACOG form. */
@RunWith(RobolectricTestRunner.class)
public class ACOGFeedbackTest {

    private final FeedbackService feedback = new FeedbackService();
    private LibraryActivity library;

    @Before
    public void startApp() throws Exception {
        StubServer.register("killswitch", new KillSwitchService());
        StubServer.register("feedback", feedback);
        StubServer.start();
        library = AppStart.library(AppStart.start().get());
    }

    @After
    public void stopServices() throws Exception {
        StubServer.stop();
        // This process ends here: a launch left waiting (a dialog still open) goes with it.
        BaseTargetFactory.getInstance().destroy();
    }

    /** Launches Indicated Deliveries (it counts launches) five times; the prompt follows the fifth. */
    private Intent launchUntilPrompted() {
        for (int launch = 1; launch <= 5; launch++) {
            AppStart.cell(library, "Indicated Deliveries").performClick();
            assertEquals(IDLauncherActivity.class.getName(), AppStart.startedActivity(10000).getComponent().getClassName());
            AppStart.idle(400);
            if (launch < 5) {
                assertNull("no prompt before the fifth launch", AppStart.startedActivity(0));
            }
        }
        Intent prompt = AppStart.startedActivity(5000);
        assertEquals(FMSPromptForFeedbackActivity.class.getName(), prompt.getComponent().getClassName());
        return prompt;
    }

    /** Shows the prompt activity (the host's part) and answers yes; returns the form. */
    private static DialogFragment openForm(Intent prompt) {
        FMSPromptForFeedbackActivity activity = Robolectric.buildActivity(FMSPromptForFeedbackActivity.class, prompt).setup().get();
        Dialog question = ShadowDialog.getLatestDialog();
        click(question.findViewById(com.zalnolin.fmslib.R.id.main_layout), "Send Feedback");
        AppStart.idle(200);
        DialogFragment form = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("feedbackForm");
        assertTrue(form instanceof ACOGEnterFeedbackDialogFragment);
        return form;
    }

    private static boolean click(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text) && view.getVisibility() == View.VISIBLE) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theFifthLaunchPromptsAndTheFormSendsTheMembersFeedback() {
        FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "ACOGMember/username", "jane.doe@example.org");
        FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "ACOGMember/userid", "100234");
        View form = openForm(launchUntilPrompted()).getView();

        EditText email = (EditText) form.findViewById(org.zalvatec.abstractionmodule.R.id.edt_feedback_form_email);
        assertEquals("jane.doe@example.org", email.getText().toString());
        assertEquals("hidden for a signed-in member", View.GONE, email.getVisibility());
        ((EditText) form.findViewById(org.zalvatec.abstractionmodule.R.id.edt_feedback_form_extra_reasons)).setText("More on twins, please.");
        ((CheckBox) form.findViewById(zalnorix.acog.activity.R.id.checkBox_feedback_form_1st_reason)).setChecked(true);
        ((CheckBox) form.findViewById(zalnorix.acog.activity.R.id.checkBox_feedback_form_2nd_reason)).setChecked(true);
        form.findViewById(org.zalvatec.abstractionmodule.R.id.btn_feedback_form_send).performClick();

        assertTrue(AppStart.until(() -> !feedback.received().isEmpty(), 10000));
        JsonObject sent = feedback.received().get(0);
        assertEquals("More on twins, please.", sent.get("text").getAsString());
        assertTrue(sent.get("information-not-found").getAsBoolean());
        assertTrue(sent.get("disappointing-functionality").getAsBoolean());
        assertEquals("100234", sent.get("userIdentifier").getAsString());
        assertEquals("jane.doe@example.org", sent.get("email").getAsString());
    }

    @Test
    public void aVisibleInvalidEmailIsRefusedAndCancelSendsNothing() {
        DialogFragment dialog = openForm(new Intent().putExtra("uri", "http://localhost:8089/feedback"));
        View form = dialog.getView();
        EditText email = (EditText) form.findViewById(org.zalvatec.abstractionmodule.R.id.edt_feedback_form_email);
        assertEquals(View.VISIBLE, email.getVisibility());
        email.setText("not an address");
        form.findViewById(org.zalvatec.abstractionmodule.R.id.btn_feedback_form_send).performClick();
        Dialog invalid = ShadowDialog.getLatestDialog();
        assertEquals("Invalid Email", ((TextView) invalid.findViewById(com.zalnolin.fmslib.R.id.tv_title)).getText().toString());
        assertTrue(dialog.getDialog().isShowing());

        invalid.dismiss();
        Activity prompt = dialog.getActivity();
        dialog.getDialog().onBackPressed();
        AppStart.idle(1000);
        assertTrue(prompt.isFinishing());
        assertTrue(feedback.received().isEmpty());
    }
}
