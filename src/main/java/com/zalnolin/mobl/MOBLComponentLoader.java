/*
 * Starts component launches for an Android activity and serves as the interface the component is
 * given during a launch. launchComponent shows a spinner and passes the component this loader plus
 * a completion callback. The loader's interface methods open a web screen, report view
 * installation or prompt for feedback. The callback's reason, unless it asks for no alert, becomes
 * an error dialog. The isLaunchingAComponent flag allows one launch at a time, and every screen
 * change goes through launchingActivity(), which substitutes the foreground activity when the
 * stored one is null or destroyed.
 */
package com.zalnolin.mobl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.fmslib.ui.FMSPromptForFeedbackActivity;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.DialogHelper;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;

import org.zalvatec.absmodel.ui.activity.WebComponentActivity;

public class MOBLComponentLoader implements MOBLComponentLoaderInterface {

    /**
     * Used only for string resources; activities for dialogs and intents come from
     * launchingActivity().
     */
    private Context mContext;
    /**
     * Set when a launch starts and cleared only inside its completion callback, so a launch whose
     * callback never runs blocks every later request.
     */
    private boolean isLaunchingAComponent = false;
    /**
     * launchingActivity() may replace this with the foreground activity when it is null or
     * destroyed.
     */
    private Activity launchingActivity;

    public MOBLComponentLoader(Context context) {
        this.mContext = context;
    }

    public void setLaunchingActivity(Activity activity) {
        this.launchingActivity = activity;
    }

    /**
     * Apart from a log line, the request is ignored while another launch is in flight. The spinner
     * shows on the passed activity. The completion callback hides it and clears the flag after any
     * failure alert, so both last exactly as long as the launch. Each launch gets a fresh, empty
     * launch-context map.
     */
    public void launchComponent(MOBLComponent component, MOBLComponentLaunchMethod launchMethod, Activity launchingActivity) {
        if (!isLaunchingAComponent) {
            isLaunchingAComponent = true;
            setLaunchingActivity(launchingActivity);

            FMSActivityIndicator spinner = new FMSActivityIndicator(launchingActivity, null, null);
            spinner.show();

            component.launchWithMethod(launchMethod, this, new LaunchCompletion() {

                @Override
                public void completion(UnlaunchableComponentReason reason) {
                    // Reasons that ask for no alert skip the dialog but still hide the spinner and
                    // free the loader.
                    if (!reason.shouldSuppressAlert()) {
                        MOBLComponentLoader.this.handleLaunchFailureForComponent(component, reason);
                    }

                    spinner.hide();

                    isLaunchingAComponent = false;
                }

            }, new HashMap<String, Object>());

        } else {
            FMSLog.v("Ignored a request to launch component " + component.identifier() +  " because we're already launching a component.");
        }

    }

    /**
     * Returns true whenever a component claims the URL, even if the launch is then ignored because
     * another one is running. False lets the caller handle the link some other way.
     */
    public boolean externalLinkLaunchComponentInside(Uri url, Activity launchingActivity) {
        MOBLComponent component = BaseTargetFactory.getInstance().componentManager().componentForURL(url);
        if (component != null) {
            launchComponent(component, new MOBLComponentLaunchMethodURL(url), launchingActivity);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Turns a failure reason into a localized message and shows it in an error dialog on the UI
     * thread. The expiry messages include the license's expiration date in medium style, read
     * through subscriptionEnd(). The signature, identifier and missing-file reasons share one
     * license-error template filled with an English detail phrase. A reason with no case leaves
     * the message empty, and the dialog still appears.
     */
    void handleLaunchFailureForComponent(MOBLComponent component, UnlaunchableComponentReason reason) {
        String alertDescription = "";
        switch (reason) {
            case componentUnlaunchableBecauseMissingLicensePlist:
                alertDescription = mContext.getString(R.string.launcher_alert_failed_launch_message_missing_license);
                break;

            case componentUnlaunchableBecauseSubscriptionExpired:
                alertDescription = String.format(mContext.getString(R.string.launcher_alert_failed_launch_message_expired_subscription), DateFormat.getDateInstance(DateFormat.MEDIUM).format(component.license().subscriptionEnd()));
                break;

            case componentUnlaunchableBecauseTrialExpired:
                alertDescription = String.format(mContext.getString(R.string.launcher_alert_failed_launch_message_expired_trial), DateFormat.getDateInstance(DateFormat.MEDIUM).format(component.license().subscriptionEnd()));
                break;

            case componentUnlaunchableBecausePrelaunchClassIsMissing:
                alertDescription = String.format(mContext.getString(R.string.launcher_alert_failed_launch_message_missing_prelaunch, component.bundle().stringForInfoDictionaryKey("MOBL-PrelaunchClass")));
                break;

            case componentUnlaunchableBecauseOfUnknownReason:
                alertDescription = mContext.getString(R.string.launcher_alert_failed_launch_message_unknown_reason);
                break;

            case componentUnlaunchableBecauseOfOtherError:
                // The other-error and custom templates are filled with a fixed literal, not with
                // details from the component.
                alertDescription = String.format(mContext.getString(R.string.launcher_alert_failed_launch_message_other), "2");
                break;

            case componentUnlaunchableBecauseCustomReason:
                alertDescription = String.format(mContext.getString(R.string.launcher_alert_failed_launch_message_custom), "1");
                break;

            case componentUnlaunchableBecauseMissingInfoPlist:
            case componentUnlaunchableBecauseMissingInfoPlistSig:
            case componentUnlaunchableBecauseBadInfoPlistSig:
            case componentUnlaunchableBecauseIncorrectComponentIdInLicense:
            case componentUnlaunchableBecauseIncorrectDeviceIdInLicense:
            case componentUnlaunchableBecauseBadLicensePlistSig:
            case componentUnlaunchableBecauseMissingLicensePlistSig:
            case componentUnlaunchableBecauseMissingPublicKeyForInfoPlist:
            case componentUnlaunchableBecauseMissingPublicKeyForLicense:
                String licenseErrorDesc = "";

                switch (reason) {
                    case componentUnlaunchableBecauseMissingPublicKeyForLicense: 	licenseErrorDesc = "license public key is missing"; break;
                    case componentUnlaunchableBecauseMissingPublicKeyForInfoPlist: 	licenseErrorDesc = "info.plist public key is missing"; break;
                    case componentUnlaunchableBecauseMissingLicensePlistSig: 		licenseErrorDesc = "license signature file is missing"; break;
                    case componentUnlaunchableBecauseBadLicensePlistSig: 			licenseErrorDesc = "license signature is invalid"; break;
                    case componentUnlaunchableBecauseIncorrectDeviceIdInLicense: 	licenseErrorDesc = "incorrect device id in license"; break;
                    case componentUnlaunchableBecauseIncorrectComponentIdInLicense: licenseErrorDesc = "incorrect component id in license"; break;
                    case componentUnlaunchableBecauseMissingInfoPlistSig: 			licenseErrorDesc = "missing info.plist signature"; break;
                    case componentUnlaunchableBecauseBadInfoPlistSig: 				licenseErrorDesc = "invalid info.plist signature"; break;
                    case componentUnlaunchableBecauseMissingInfoPlist: 				licenseErrorDesc = "component's info.plist is missing"; break;
                }

                alertDescription = String.format(mContext.getString(R.string.launcher_alert_failed_launch_message_license_error), licenseErrorDesc);
                break;
        }

        try {
            final String finalMsg = alertDescription;

            // launchingActivity() can still return null; the resulting exception is caught below
            // and only logged, so no dialog appears.
            launchingActivity().runOnUiThread(new Runnable() {
                public void run() {
                    DialogHelper.showErrorWindow(launchingActivity(), finalMsg, mContext.getString(R.string.dialog_button_ok));
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // region MOBLComponentLoaderInterface methods
    @Override
    public void alertUserAboutTrialComponent(MOBLComponent component, LaunchCompletion completion) {
        // Reports success at once without showing anything, so this loader gives trial components
        // no prompt.
        completion.completion(UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable);
    }

    /**
     * Opens the component's URL in WebComponentActivity with the component's long name as title
     * and a bottom-to-top transition. Success is reported as soon as the activity starts, not when
     * it closes; a failure to start reports an unknown reason.
     */
    @Override
    public void launchURL(MOBLURLComponentURL url, MOBLComponent component, LaunchCompletion completion, Map<String, Object> launchContext) {
        try {
            Intent intent = new Intent(launchingActivity(), WebComponentActivity.class);
            intent.putExtra("urlToShow", url.url().toString());
            intent.putExtra("title", component.longName());
            launchingActivity().startActivity(intent);
            launchingActivity().overridePendingTransition(R.anim.bottom_to_top, R.anim.hold);
            completion.completion(UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable);
        } catch (Exception ex) {
            ex.printStackTrace();
            completion.completion(UnlaunchableComponentReason.componentUnlaunchableBecauseOfUnknownReason);
        }
    }

    /**
     * The success callback is posted to the UI thread, so the spinner is hidden and the launch
     * flag cleared there. If no activity is available, the exception is caught and the callback
     * runs directly with an unknown reason.
     */
    @Override
    public void installComponentViewController(MOBLComponent component, final LaunchCompletion completion, Map<String, Object> launchContext) {
        try {
            launchingActivity().runOnUiThread(new Runnable() {
                public void run() {
                    completion.completion(UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            completion.completion(UnlaunchableComponentReason.componentUnlaunchableBecauseOfUnknownReason);
        }
    }

    @Override
    public void uninstallComponentViewController(MOBLComponent component, Map<String, Object> launchContext) {
        // nothing to do here
    }

    @Override
    public void presentInformationForComponent(MOBLComponent component, Uri url, LaunchCompletion completion) {
    }

    @Override
    public void presentViewController() {
        // nothing to do here
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one; otherwise the constructor throws and the failure is only logged. After the 250 + 50 =
     * 300 ms delay the activity is resolved again, so the prompt opens on whichever activity is
     * current then.
     */
    @Override
    public void presentPromptForFeedback(final Uri uri) {
        try {
            new Handler().postDelayed(new Runnable() {
                public void run () {
                    Intent intent = new Intent(launchingActivity(), FMSPromptForFeedbackActivity.class);
                    intent.putExtra("uri", uri.toString());
                    launchingActivity().startActivity(intent);
                }
            }, 250 + 50);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces a null or destroyed activity with the foreground activity and stores it for later
     * calls. The result can still be null or destroyed; the second check only logs that, so
     * callers must cope with it.
     */
    @Override
    public Activity launchingActivity() {
        if (launchingActivity == null) {
            Log.d("MOBLComponentLoader", "launchingActivity is null");
            launchingActivity = FMSActivity.foregroundActivity();
        } else if (launchingActivity.isDestroyed()) {
            Log.d("MOBLComponentLoader", "launchingActivity is destroyed");
            launchingActivity = FMSActivity.foregroundActivity();
        }

        if (launchingActivity == null) {
            Log.d("MOBLComponentLoader", "foregroundActivity is null");
        } else if (launchingActivity.isDestroyed()) {
            Log.d("MOBLComponentLoader", "foregroundActivity is destroyed");
        }

        return launchingActivity;
    }
    // endregion
}
