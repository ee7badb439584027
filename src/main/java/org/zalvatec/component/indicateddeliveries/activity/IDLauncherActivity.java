/*
 * Hosts the indicated-deliveries calculator and its follow-on screens in one container view.
 * onCreate sets the layout, hides the action bar outside container mode, reads the "UniqueID"
 * extra, wires the title bar buttons, creates the shared ConditionsManager and opens
 * CalculatorFragment. Every screen change goes through makeTransactionInLeftFrame, which puts each
 * fragment on the back stack; showResultsFragment pushes the result screen the same way, and Back
 * closes the activity once the stack is empty. The popup menu and the first-run disclaimer show
 * bundled HTML asset pages in AboutDialogFragment, and menu picks also log a telemetry event. The
 * ConditionsManager instance and the progress dialog are released in onDestroy.
 */
package org.zalvatec.component.indicateddeliveries.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.Spanned;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.mobl.MOBL;

import java.util.Date;

import org.zalvatec.absmodel.ui.activity.BaseAppletActivity;
import org.zalvatec.component.indicateddeliveries.R;
import org.zalvatec.component.indicateddeliveries.calculators.ResultItem;
import org.zalvatec.component.indicateddeliveries.conditions.ConditionsManager;
import org.zalvatec.component.indicateddeliveries.controls.TitleBarHolder;
import org.zalvatec.component.indicateddeliveries.fragment.AboutDialogFragment;
import org.zalvatec.component.indicateddeliveries.fragment.CalculatorFragment;
import org.zalvatec.component.indicateddeliveries.fragment.ConditionsDialogFragment;
import org.zalvatec.component.indicateddeliveries.fragment.IDBaseFragment;
import org.zalvatec.component.indicateddeliveries.fragment.ResultFragment;
import org.zalvatec.component.indicateddeliveries.utils.TelemetryEventsUtility;
import org.zalvatec.component.indicateddeliveries.utils.UIUtility;

public class IDLauncherActivity extends BaseAppletActivity implements PopupMenu.OnMenuItemClickListener {
    private String componentId;
    protected TitleBarHolder titleBar;
    protected RelativeLayout mainFrame;
    protected ProgressDialog progress;

    /**
     * Writes into the custom title bar view rather than the window title, so it must run after
     * setContentView has put that view in place.
     */
    @Override
    public void setTitle(CharSequence title) {
        ((FMSTextView) findViewById(R.id.TextView01_TitleBar)).setText(title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.id_launcher_layout);

        if(MOBL.moblMode() != MOBL.MOBLMode.MOBLModeRainierContainer) {
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.hide();
            }
        }

        // The launching intent must carry extras; the "UniqueID" value is kept in componentId.
        componentId = getIntent().getExtras().getString("UniqueID");
        ApplicationPDB.configActivity(this);

        // initBaseUI creates the progress dialog, so it has to run before progressShow.
        initBaseUI();

        // Called on the UI thread, so each runOnUiThread body runs at once: the dialog is shown,
        // and then hidden after the first fragment is opened.
        progressShow();

        // Called only so that the shared ConditionsManager exists before the calculator fragment
        // is opened.
        ConditionsManager.getInstance(this);

        openFirstFragment();

        progressHide();

    }

    @Override
    protected void onStart() {
        super.onStart();

        // When the screen starts again, the header is restored from whichever fragment is in the
        // container.
        IDBaseFragment lfLeft = (IDBaseFragment) getSupportFragmentManager().findFragmentById(R.id.FrameLayoutContainer);
        if (lfLeft != null) {
            setTitle(lfLeft.getFragmentTitle());
        }
    }

    private void openFirstFragment() {

        // The disclaimer is shown fullscreen-style with its accept option on the first launch
        // only; the flag is stored as soon as the dialog is shown.
        if (UIUtility.isIDCalculatorFirstOpen(this)) {
            showAboutDialogFragment("file:///android_asset/components/Indicated Deliveries/id_disclaimer.html",
                    null, getString(R.string.id_menu_disclaimer), true, false);
            UIUtility.setIDCaclulatorFirstOpen(this);
        }

        // The calculator is also added through the back stack, so Back on it pops it, leaves the
        // count at 0 and onBackPressed then finishes the activity.
        makeTransactionInLeftFrame(CalculatorFragment.newInstance(CalculatorFragment.class, getString(R.string.id_title), new Bundle()));
    }

    private void initBaseUI() {
        titleBar = new TitleBarHolder(this);
        mainFrame = (RelativeLayout) findViewById(R.id.main_frame_layout);
        initProgress();

        findViewById(R.id.id_button_library).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The library button closes only this activity and returns to whatever started it.
                finish();
            }
        });

        findViewById(R.id.id_button_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
    }

    private void sendFeedback() {
        Date date = new Date();

        // The subject fills the id_feedback_title format with the current date and time in a
        // month-letters format.
        String subject = String.format(getString(R.string.id_feedback_title), UIUtility.getDateFormatterWithMonthLettersWithTime().format(date));
        String mail = getString(R.string.id_feedback_email);
        String msg = ConditionsManager.getInstance(this).readStringfromAssets("id_send_feedback_msg.html");
        Spanned spMessage = Html.fromHtml(msg);

        Intent i = new Intent(Intent.ACTION_SEND);

        i.setType("text/html");

        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        // A recipient is set only when the configured address is non-empty; otherwise the user
        // enters one in the mail app.
        if (mail.length() > 0) {
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
        }
        // The same asset is sent twice: as styled text made by Html.fromHtml, and as raw HTML for
        // clients that read EXTRA_HTML_TEXT.
        i.putExtra(Intent.EXTRA_TEXT, spMessage);
        i.putExtra(Intent.EXTRA_HTML_TEXT, ConditionsManager.getInstance(this).readStringfromAssets("id_send_feedback_msg.html"));
        try {
            startActivity(Intent.createChooser(i, getString(R.string.device_choose_email_client)));
        }
        catch (ActivityNotFoundException ex) {
            // With no app able to handle the intent, the error is only printed and nothing is
            // shown to the user.
            ex.printStackTrace();
        }
    }

    public void makeTransactionInLeftFrame(IDBaseFragment iFragment) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // replace() swaps out the current screen, and addToBackStack(null) lets Back restore it;
        // the fragment fades in.
        fragmentTransaction.replace(R.id.FrameLayoutContainer, iFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed()
    {
        // The support FragmentActivity pops the back stack immediately here, so the count below
        // already reflects the pop; reaching 0 means the container is empty.
        super.onBackPressed();
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the manager set up in onCreate and dismisses the dialog so it does not outlive
        // the activity window.
        ConditionsManager.getInstance(this).destroy();
        progress.dismiss();
    }

    /**
     * Whichever fragment is shown, the back and menu buttons end up visible and the close button
     * hidden. The menu button opens a themed popup from id_menu, and this activity handles its
     * clicks.
     */
    public void initTitleBarButtonsSet() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
            IDBaseFragment lfLeft = (IDBaseFragment) fm.findFragmentById(R.id.FrameLayoutContainer);
            if (lfLeft instanceof CalculatorFragment) {
                titleBar.getBackButton().setVisibility(View.VISIBLE);
                titleBar.getMenuButton().setVisibility(View.VISIBLE);
                titleBar.getCloseButton().setVisibility(View.GONE);
            } else {
                titleBar.getMenuButton().setVisibility(View.VISIBLE);
                titleBar.getBackButton().setVisibility(View.VISIBLE);
                titleBar.getCloseButton().setVisibility(View.GONE);
            }

            titleBar.getMenuButton().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Context wrapper = new ContextThemeWrapper(IDLauncherActivity.this, R.style.PopupMenuTheme);
                    PopupMenu popup = new PopupMenu(wrapper, v);
                    popup.setOnMenuItemClickListener(IDLauncherActivity.this);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.id_menu, popup.getMenu());
                    popup.show();
                }
            });
        }
    }

    /**
     * Tablets get a windowed dialog tied to sourceView; other device classes get it fullscreen.
     * The fulscreenTablet argument is what sets the accept option, and html is passed to
     * setShowHtml.
     */
    public void showAboutDialogFragment(String url, View sourceView, String title, boolean fulscreenTablet, boolean html) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        AboutDialogFragment newFragment = new AboutDialogFragment();
        newFragment.setUrl(url);
        newFragment.setTitle(title);
        newFragment.setShowAccept(fulscreenTablet);
        newFragment.setShowHtml(html);
        if (MOBL.deviceClass() == MOBL.DeviceClass.DeviceClassTablet) {
            newFragment.setSourceView(sourceView);
            newFragment.setFullscreen(false);
        } else {
            newFragment.setFullscreen(true);
        }
        // The tag lets the fragment manager track this dialog under a fixed name.
        newFragment.show(fragmentManager, "mAboutDialogFragment");
    }

    /**
     * The conditions dialog uses the same device rule as the about dialog and reports to the given
     * listener.
     */
    public void showConditionsDialogFragment(ConditionsDialogFragment.OnConditionsListener listener) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        ConditionsDialogFragment newFragment = new ConditionsDialogFragment();

        if (MOBL.deviceClass() == MOBL.DeviceClass.DeviceClassTablet) {
            newFragment.setFullscreen(false);
        } else {
            newFragment.setFullscreen(true);
        }
        newFragment.setListener(listener);
        newFragment.show(fragmentManager, "mConditionsDialogFragment");

    }

    public void showResultsFragment(ResultItem resultItem) {
        // The result screen uses the calculator's title and holds the given ResultItem; it is
        // pushed on the back stack so Back returns to the calculator.
        ResultFragment rFragment = (ResultFragment) ResultFragment.newInstance(ResultFragment.class, getString(R.string.id_title), new Bundle());
        rFragment.setEddResultItem(resultItem);

        makeTransactionInLeftFrame(rFragment);
    }

    /**
     * Each known item shows its asset page as a non-accept dialog, logs the matching telemetry
     * constant and returns true; any other id returns false so it is left unhandled here.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.about) {
            showAboutDialogFragment("file:///android_asset/components/Indicated Deliveries/id_about.html",
                    null, getString(R.string.id_menu_about), false, false);
			TelemetryEventsUtility.addShowedDocumentEvent(this, TelemetryEventsUtility.vShowedDocumentAbout);		
            return true;
        } else if (id == R.id.acknowledgements) {
            showAboutDialogFragment("file:///android_asset/components/Indicated Deliveries/id_acknowledgements.html",
                    null, getString(R.string.id_menu_acknowledgements), false, false);
			TelemetryEventsUtility.addShowedDocumentEvent(this, TelemetryEventsUtility.vShowedDocumentAcknowledgements);		
            return true;
        } else if (id == R.id.disclaimer) {
            showAboutDialogFragment("file:///android_asset/components/Indicated Deliveries/id_disclaimer.html",
                    null, getString(R.string.id_menu_disclaimer), false, false);
			TelemetryEventsUtility.addShowedDocumentEvent(this, TelemetryEventsUtility.vShowedDocumentDisclaimer);		
            return true;
        } else if (id == R.id.help) {
            showAboutDialogFragment("file:///android_asset/components/Indicated Deliveries/id_help.html",
                    null, getString(R.string.id_menu_help), false, false);
			TelemetryEventsUtility.addShowedDocumentEvent(this, TelemetryEventsUtility.vShowedDocumentHelp);		
            return true;
        } else if (id == R.id.definition) {
            showAboutDialogFragment("file:///android_asset/components/Indicated Deliveries/id_definition_of_term.html",
                    null, getString(R.string.id_menu_definition), false, false);
			TelemetryEventsUtility.addShowedDocumentEvent(this, TelemetryEventsUtility.vShowedDocumentTerms);
            return true;
        }
            return false;
    }

    private void initProgress() {
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.dialog_msg_loading));
        // Being cancelable lets the user dismiss the loading dialog with Back.
        progress.setCancelable(true);
    }

    public void progressShow() {
        // Safe to call from any thread, because the show is posted to the UI thread and skipped
        // while progress is null.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (progress != null) {
                    progress.show();
                }
            }
        });
    }

    public void progressHide() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                progress.hide();
            }
        });
    }
}
