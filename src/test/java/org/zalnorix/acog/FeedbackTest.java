/*
 * Checks the feedback prompt that follows repeated launches of a launch-counting component, and
 * the form it opens, against local killswitch, authentication and feedback services.
 * launchUntilPrompted taps the counting cell up to ten times; each time it waits for the launched
 * activity and its spinner, then for a second started activity, which must be the prompt. answer
 * builds that prompt activity from its intent, clicks a button found by its text in the latest
 * dialog, and returns the fragment tagged feedbackForm. The tests fill the form and read the
 * feedback service's received() list to check the JSON that was sent, or that nothing was sent.
 */
package org.zalnorix.acog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalnolin.fmslib.ui.FMSPromptForFeedbackActivity;
import com.zalnolin.mobl.ui.activity.LibraryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.zalvatec.abstractionmodule.R;

import host.AppStart;
import servers.AuthenticationService;
import servers.FeedbackService;
import servers.KillSwitchService;
import servers.StubServer;

/**
 * The feedback prompt after launches of a component that counts them (Indicated Deliveries), and
 * the ACOG form it opens, sending to the feedback service.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * A field, so the instance registered on StubServer is the same one whose received() list the
     * tests read.
     */
    private final FeedbackService feedback = new FeedbackService();
    private LibraryActivity library;

    @Before
    public void startApp() throws Exception {
        StubServer.register("killswitch", new KillSwitchService());
        StubServer.register("authentication", new AuthenticationService());
        StubServer.register("feedback", feedback);
        StubServer.start();
        library = AppStart.library(AppStart.start().get());
    }

    @After
    public void stopServices() throws Exception {
        StubServer.stop();
    }

    /** Launches Indicated Deliveries from the grid until the loader starts the prompt. */
    private Intent launchUntilPrompted() {
        // At most ten launches; a launch may or may not be followed by the prompt, and if none is
        // after ten an AssertionError ends the test.
        for (int launch = 1; launch <= 10; launch++) {
            AppStart.cell(library, "Indicated Deliveries").performClick();
            // The launch's own activity must come first; the prompt is then looked for as the next
            // started activity.
            assertNotNull(launched());
            // Null after 1000 ms means this launch did not prompt, and the loop taps again.
            Intent prompt = AppStart.startedActivity(1000);
            if (prompt != null) {
                assertEquals(FMSPromptForFeedbackActivity.class.getName(), prompt.getComponent().getClassName());
                return prompt;
            }
        }
        throw new AssertionError("no feedback prompt");
    }

    /** The activity a launch started, once the launch has ended (its spinner gone). */
    private static Intent launched() {
        // Waits up to 10000 ms for the started intent, then up to 10000 ms for any showing
        // ProgressDialog to go. The intent is returned even if the spinner wait times out.
        Intent started = AppStart.startedActivity(10000);
        AppStart.until(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()), 10000);
        return started;
    }

    /** Shows the prompt (the host's part), answers it and returns the form, or null. */
    private static DialogFragment answer(Intent prompt, String button) {
        // Robolectric only records started intents, so the prompt activity is built from its
        // intent here; setup() runs it up to resume, which shows its dialog.
        FMSPromptForFeedbackActivity activity = Robolectric.buildActivity(FMSPromptForFeedbackActivity.class, prompt).setup().get();
        // The button is found by its exact text in the prompt dialog's views; assertTrue fails if
        // no such button exists or its click is not handled.
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button));
        // The idle lets the click's fragment work run before the lookup by tag.
        AppStart.idle(300);
        // Null when the button closed the prompt without opening a form, as Not Now does below.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("feedbackForm");
    }

    /**
     * Depth-first search: the first Button whose text equals text is clicked and its performClick
     * result returned. A view that matches nothing and has no children returns false, because the
     * loop condition fails at once.
     */
    private static boolean click(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void afterLaunchesTheSignedInMemberIsAskedAndTheFormSendsTheFeedback() {
        // The sign-in is done by hand here: the latest dialog must show the username field before
        // the pair is typed in.
        AppStart.cell(library, "Member Resources").performClick();
        AppStart.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(zalnorix.acog.activity.R.id.username) != null, 10000);
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(zalnorix.acog.activity.R.id.username)).setText("jane.doe@example.org");
        ((EditText) login.findViewById(zalnorix.acog.activity.R.id.password)).setText("ob-gyn-2024");
        login.findViewById(zalnorix.acog.activity.R.id.loginButton).performClick();
        assertNotNull(launched());

        DialogFragment form = answer(launchUntilPrompted(), "Send Feedback");
        // With a signed-in member, the form is the app's own subclass of the fragment.
        assertTrue(form instanceof ACOGEnterFeedbackDialogFragment);
        View view = form.getView();
        EditText email = (EditText) view.findViewById(R.id.edt_feedback_form_email);
        // The email comes from the signed-in member and its field is hidden.
        assertEquals("jane.doe@example.org", email.getText().toString());
        assertEquals(View.GONE, email.getVisibility());
        ((EditText) view.findViewById(R.id.edt_feedback_form_extra_reasons)).setText("More on twins, please.");
        ((CheckBox) view.findViewById(zalnorix.acog.activity.R.id.checkBox_feedback_form_1st_reason)).setChecked(true);
        ((CheckBox) view.findViewById(zalnorix.acog.activity.R.id.checkBox_feedback_form_2nd_reason)).setChecked(true);
        view.findViewById(R.id.btn_feedback_form_send).performClick();

        // Two waits: first for the request to reach the service, then for the form to be removed.
        assertTrue(AppStart.until(() -> !feedback.received().isEmpty(), 10000));
        assertTrue(AppStart.until(() -> !form.isAdded(), 2000));
        // Only the first body is checked: the text field, both checked reasons as true flags, and
        // the member's userid and email.
        JsonObject sent = feedback.received().get(0);
        assertEquals("More on twins, please.", sent.get("text").getAsString());
        assertTrue(sent.get("information-not-found").getAsBoolean());
        assertTrue(sent.get("disappointing-functionality").getAsBoolean());
        assertEquals("100234", sent.get("userIdentifier").getAsString());
        assertEquals("jane.doe@example.org", sent.get("email").getAsString());
    }

    @Test
    public void afterARotationThePromptIsAskedAgain() {
        // The prompt is built from a plain intent; no launches are needed for this case.
        ActivityController<FMSPromptForFeedbackActivity> prompt = Robolectric.buildActivity(FMSPromptForFeedbackActivity.class, new Intent(library, FMSPromptForFeedbackActivity.class)).setup();
        // recreate() replaces the activity as a configuration change would; the prompt must be
        // shown again, so Not Now is found in the latest dialog.
        prompt.recreate();
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Not Now"));
        // Not Now finishes the prompt activity.
        assertTrue(prompt.get().isFinishing());
    }

    @Test
    public void withNoMemberAnInvalidEmailIsRefusedAndBackOrNotNowSendNothing() {
        Intent prompt = launchUntilPrompted();
        DialogFragment form = answer(prompt, "Send Feedback");
        View view = form.getView();
        EditText email = (EditText) view.findViewById(R.id.edt_feedback_form_email);
        // Without a member the email field is shown for the user to fill in.
        assertEquals(View.VISIBLE, email.getVisibility());
        email.setText("not an address");
        view.findViewById(R.id.btn_feedback_form_send).performClick();
        // The invalid address raises an alert titled Invalid Email, and the form stays added.
        Dialog invalid = ShadowDialog.getLatestDialog();
        assertEquals("Invalid Email", ((TextView) invalid.findViewById(com.zalnolin.fmslib.R.id.tv_title)).getText().toString());
        assertTrue(form.isAdded());

        invalid.dismiss();
        // Back is sent to the form's dialog as a down and then an up event, which removes the
        // form.
        form.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        form.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppStart.idle(300);
        assertFalse(form.isAdded());
        // A second prompt built from the same intent closes on Not Now with no form, so answer
        // returns null.
        assertEquals(null, answer(prompt, "Not Now"));
        AppStart.idle(1000);
        // After a further 1000 ms idle, none of the three ways out has sent anything.
        assertTrue(feedback.received().isEmpty());
    }
}
