/*
 * Shows a two-button alert on a live Robolectric activity and taps one button. The test checks
 * that the alert is the dialog on screen, that its two buttons sit in the horizontal row in the
 * order they were added, and that a tap runs that button's handler once and closes the alert.
 */
package com.zalnolin.fmslib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = FMSApplication.class)
public class FMSAlertControllerTest {

    @Test
    public void twoActionAlertRunsTheTappedActionsHandler() {
        FMSActivity activity = Robolectric.buildActivity(FMSActivity.class).setup().get();
        // Setting up the activity makes it the foreground activity, the same one the alert is
        // built on.
        assertSame(activity, FMSActivity.foregroundActivity());
        final List<FMSAlertAction> tapped = new ArrayList<>();
        // Both actions share this handler; it records the action it gets, so the list shows which
        // button ran.
        FMSAlertAction.FMSAlertActionHandler handler = new FMSAlertAction.FMSAlertActionHandler() {
            public void handler(FMSAlertAction action) {
                tapped.add(action);
            }
        };
        FMSAlertAction cancel = new FMSAlertAction("Cancel", FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, handler);
        FMSAlertAction delete = new FMSAlertAction("Delete", FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive, handler);
        FMSAlertController alert = new FMSAlertController(activity, "Remove favourite", "Remove it from the list?",
                FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
        alert.addAction(cancel);
        alert.addAction(delete);
        // show goes through the platform dialog, so the shadow below can report it as the latest
        // dialog.
        alert.show();

        assertSame(alert, ShadowDialog.getLatestDialog());
        assertTrue(alert.isShowing());
        assertEquals("Remove it from the list?", ((TextView) alert.findViewById(R.id.tv_message)).getText().toString());
        // Two actions in the Alert style sit side by side, in the order they were added.
        assertEquals(View.VISIBLE, alert.findViewById(R.id.horizontalBtnContainer).getVisibility());
        assertEquals(View.GONE, alert.findViewById(R.id.verticalBtnContainer).getVisibility());
        // The second added action is expected in slot 1 of the horizontal row.
        Button second = alert.findViewById(R.id.button_1_horizontal);
        assertEquals("Delete", second.getText().toString());

        second.performClick();

        // Exactly one call, with the Delete action, and the alert closes after the tap.
        assertEquals(1, tapped.size());
        assertSame(delete, tapped.get(0));
        assertFalse(alert.isShowing());
    }
}
