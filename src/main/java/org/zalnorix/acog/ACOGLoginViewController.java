/*
 * Drives a modal login dialog that checks a member's credentials or saved token against a remote
 * authentication service and reports the outcome to a delegate. The constructor builds and shows
 * the dialog, wires its buttons and keys, and resolves the service base URL once. setMode switches
 * the dialog between a login form and a lookup spinner. A login button press or Enter in the
 * password field calls authenticate, which posts username and password to the authenticate
 * endpoint, while tryKeepaliveConnection posts the stored username and token to the keepalive
 * endpoint. Each reply is parsed in the REST client's callback, logged to telemetry, and ends in a
 * delegate call, a saved or cleared ACOGMember, or an alert that puts the dialog back in login
 * mode.
 */
package org.zalnorix.acog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.net.FMSRestClient;
import com.zalnolin.fmslib.telemetry.FMSTelemetry;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.zalvatec.absmodel.target.AbsTargetFactory;

import zalnorix.acog.activity.R;

public class ACOGLoginViewController
{
  /**
   * MODE_LOGIN shows the prompt, both fields, the login and cancel buttons and the help link;
   * MODE_LOOKUP hides all of those and shows only the looking-up label and progress bar.
   */
  public enum ACOGLoginViewControllerMode { MODE_LOGIN, MODE_LOOKUP }

  /**
   * Created and shown by the constructor; every view lookup in this class goes through it, so the
   * layout must contain all the ids used here.
   */
  private Dialog dialogBox;
  private FMSRestClient restClient;
  private ACOGLoginViewControllerMode mode;
  /**
   * Resolved once in the constructor for the authentication component. Endpoint names are appended
   * with a slash added only when it is missing, so a base of "svc" and one of "svc/" both yield
   * "svc/authenticate".
   */
  private String baseURL;

  /**
   * Cancel fires from the cancel button, a dialog cancel and the help link; login fires after a
   * successful authenticate or keepalive; keep-alive failure fires when offline or when the
   * keepalive reply cannot be read.
   */
  public interface ACOGLoginViewControllerDelegate
  {
    public void loginViewControllerDidCancel(ACOGLoginViewController loginViewController);
    public void loginViewControllerDidLogin(ACOGLoginViewController loginViewController);
    public void loginViewControllerKeepAliveFail(ACOGLoginViewController loginViewController, ACOGMember user);
  }

  private Activity activity;
  private ACOGLoginViewControllerDelegate delegate;

  public void setMode(ACOGLoginViewControllerMode mode)
  {
    // Final copies let the posted lambda capture the dialog and the requested mode as they are at
    // call time.
    final Dialog dialogBox = this.dialogBox;
    final ACOGLoginViewControllerMode fmode = mode;
    // View changes are posted to the UI thread so this can be called from the REST callback; the
    // mode field below is set at once, so getMode can report the new mode before the views have
    // switched.
    this.activity.runOnUiThread(() -> {
      dialogBox.findViewById(R.id.promptLabel).setVisibility(fmode == ACOGLoginViewControllerMode.MODE_LOGIN ? View.VISIBLE : View.GONE);
      dialogBox.findViewById(R.id.username).setVisibility(fmode == ACOGLoginViewControllerMode.MODE_LOGIN ? View.VISIBLE : View.GONE);
      dialogBox.findViewById(R.id.password).setVisibility(fmode == ACOGLoginViewControllerMode.MODE_LOGIN ? View.VISIBLE : View.GONE);
      dialogBox.findViewById(R.id.loginButton).setVisibility(fmode == ACOGLoginViewControllerMode.MODE_LOGIN ? View.VISIBLE : View.GONE);
      dialogBox.findViewById(R.id.cancelButton).setVisibility(fmode == ACOGLoginViewControllerMode.MODE_LOGIN ? View.VISIBLE : View.GONE);
      dialogBox.findViewById(R.id.loginHelp).setVisibility(fmode == ACOGLoginViewControllerMode.MODE_LOGIN ? View.VISIBLE : View.GONE);
      dialogBox.findViewById(R.id.lookingUpLabel).setVisibility(fmode == ACOGLoginViewControllerMode.MODE_LOOKUP ? View.VISIBLE : View.GONE);
      dialogBox.findViewById(R.id.progressBar).setVisibility(fmode == ACOGLoginViewControllerMode.MODE_LOOKUP ? View.VISIBLE : View.GONE);
    });
    this.mode = mode;
  }

  public ACOGLoginViewControllerMode getMode() { return this.mode; }

  private void authenticate()
  {
    // When offline, only an alert is shown: no request is sent and the dialog stays in its current
    // mode.
    if (!FMSRestClient.isOnline(this.activity)) {
      this.activity.runOnUiThread(() -> {
        FMSAlertController newAlert = new FMSAlertController(this.activity, "No Network", "You must have an active network connection in order to log in", FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
        newAlert.addAction(new FMSAlertAction(android.R.string.ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
        newAlert.show();
      });
      return;
    }
    // Lookup mode hides the form fields and buttons while the request is pending.
    setMode(ACOGLoginViewControllerMode.MODE_LOOKUP);
    FMSEditText usernameText = (FMSEditText) this.dialogBox.findViewById(R.id.username);
    FMSEditText passwordText = (FMSEditText) this.dialogBox.findViewById(R.id.password);
    String username = usernameText.getText().toString();
    String password = passwordText.getText().toString();

    FMSTelemetry.addEntry("acog_auth_login_attempted", "email_address", username);

    // A failure putting either value is ignored, and the request is still sent with whatever the
    // object holds.
    JSONObject params = new JSONObject();
    try {
      params.put("username", username);
      params.put("password", password);
    } catch (Exception e) {
      // Nothing.
    }
    String serviceUrl = this.baseURL;
    if (!serviceUrl.endsWith("/")) { serviceUrl+="/"; }
    serviceUrl+="authenticate";

    final ACOGLoginViewController this_ = this;
    Request request = new Request.Builder()
            .url(serviceUrl)
            .header("Accept", "application/json")
            .addHeader("Content-Type", "application/json; charset=UTF-8")
            .addHeader("CONNECTION", "keep-alive")
            .addHeader("X-Accept", "application/json")
            .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), params.toString()))
            .build();
    this.restClient.sendRequest(request, response -> {
      try {
        String reply = FMSRestClient.getJsonFromInputStream(response.body().byteStream());
        Log.v(FMSApplication.APP_LOG_TAG, "login response received");
        JSONObject replyObj = new JSONObject(reply);
        Boolean memberExpired = false, success = false;
        // Any non-zero int counts as success; member_expired is only read when success is true, so
        // a refused reply need not carry it.
        success = replyObj.getInt("success") != 0;
        if (success ) {
          memberExpired = replyObj.getBoolean("member_expired");
          if (memberExpired) {
            JSONObject telemetryData = new JSONObject();
            telemetryData.put("member_expired", memberExpired);
            telemetryData.put("email_address", username);
            FMSTelemetry.addEntry("acog_auth_login_failed", telemetryData);
            notifyOfLoginFailure("This ACOG member account has expired");
          } else {
            FMSTelemetry.addEntry("acog_auth_login_succeeded", "email_address", username);
            ACOGMember.member().updateMembershipInformation(username, replyObj);

            // The dialog is left open here and closing it is up to the delegate. The call sits
            // inside the try, so an exception thrown by the delegate shows the generic error
            // alert.
            this_.delegate.loginViewControllerDidLogin(this_);
          }
        } else {
          // Telemetry records member_expired as false on this path because it is never read from a
          // refused reply, and the server's reason text becomes the alert message.
          JSONObject telemetryData = new JSONObject();
          telemetryData.put("member_expired", memberExpired);
          telemetryData.put("reason", replyObj.getString("reason"));
          telemetryData.put("email_address", username);
          FMSTelemetry.addEntry("acog_auth_login_failed", telemetryData);
          notifyOfLoginFailure(replyObj.getString("reason"));
        }
      } catch (Exception e) {
        // Reached for a non-JSON body, a missing success, member_expired or reason key, or any
        // other exception; the generic alert also returns the dialog to login mode.
        FMSTelemetry.addEntry("acog_auth_login_error", "email_address", username);
        notifyOfLoginFailure("An error occurred");
      }
    });
  }

  /**
   * Checks a saved session; unlike authenticate, being offline reports a keep-alive failure to the
   * delegate instead of showing an alert.
   */
  public void tryKeepaliveConnection(ACOGMember user)
  {
    if (!FMSRestClient.isOnline(this.activity)) {
       this.delegate.loginViewControllerKeepAliveFail(this, user);
       return;
    }

    setMode(ACOGLoginViewControllerMode.MODE_LOOKUP);

    FMSTelemetry.addEntry("acog_auth_keepalive_attempted", "email_address", user.username());

    JSONObject params = new JSONObject();
    try {
      params.put("username",user.username());
      params.put("token", user.authorizationToken());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    String serviceUrl = this.baseURL;
    if (!serviceUrl.endsWith("/")) { serviceUrl+="/"; }
    serviceUrl+="keepalive";

    final ACOGLoginViewController this_ = this;
    Request request = new Request.Builder()
            .url(serviceUrl)
            .header("Accept", "application/json")
            .addHeader("Content-Type", "application/json; charset=UTF-8")
            .addHeader("CONNECTION", "keep-alive")
            .addHeader("X-Accept", "application/json")
            .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), params.toString()))
            .build();
    this.restClient.sendRequest(request, response -> {
      try {
        String reply = FMSRestClient.getJsonFromInputStream(response.body().byteStream());
        Log.v(FMSApplication.APP_LOG_TAG, "token response received");
        JSONObject replyObj = new JSONObject(reply);
        Boolean success = false, memberExpired = false, tokenExpired = false;
        success = replyObj.getInt("success") != 0;
        // All three keys are read before deciding, so a reply missing member_expired or
        // token_expired goes to the catch block and reports a keep-alive failure even when success
        // is zero.
        memberExpired = replyObj.getBoolean("member_expired");
        tokenExpired = replyObj.getBoolean("token_expired");
        if (success && !memberExpired && !tokenExpired) {
          FMSTelemetry.addEntry("acog_auth_keepalive_succeeded", "email_address", user.username());
          // The delegate is told before the new token and expiry are saved, so it sees the
          // previous values if it reads the member; if it throws, the save is skipped and the
          // catch also reports a keep-alive failure.
          this_.delegate.loginViewControllerDidLogin(this_);
          user.updateMembershipInformation(user.username(), replyObj);
        } else {
          JSONObject telemetryData = new JSONObject();
          telemetryData.put("member_expired", memberExpired);
          telemetryData.put("token_expired", tokenExpired);
          telemetryData.put("email_address", user.username());
          FMSTelemetry.addEntry("acog_auth_keepalive_failed", telemetryData);
          // The username is kept while the token, id and dates are cleared, then the dialog
          // switches to the login form so the user can sign in again; the delegate is not called
          // on this path.
          user.expireMember();
          setMode(ACOGLoginViewControllerMode.MODE_LOGIN);
        }
      } catch (Exception e) {
        FMSTelemetry.addEntry("acog_auth_keepalive_error", "email_address", user.username());
        // Unlike the refused path above, the stored member data is left untouched here.
        this_.delegate.loginViewControllerKeepAliveFail(this_, user);
      }
    });
  }

  private void notifyOfLoginFailure(String msg) {
    // Uses the parent activity when there is one, the same choice the constructor makes for the
    // dialog.
    final Context context = this.activity.getParent() != null ? this.activity.getParent() : this.activity;

    // Switching back to login mode brings the fields back with their text, so the user can correct
    // it and retry.
    setMode(ACOGLoginViewControllerMode.MODE_LOGIN);
    this.activity.runOnUiThread(() -> {
      FMSAlertController alert = new FMSAlertController(context, "Authentication Failed", msg, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
      alert.addAction(new FMSAlertAction(android.R.string.ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
      alert.show();
    });
  }

  public ACOGLoginViewController(Activity activity, ACOGLoginViewControllerMode initMode, ACOGLoginViewControllerDelegate delegate)
  {
    this.activity = activity;
    this.delegate = delegate;
    this.restClient = new FMSRestClient();
    this.baseURL = AbsTargetFactory.getAbsInstance().getDelegateActions().getComponentActiveUrl(this.activity, "authentication");

    this.dialogBox = new Dialog(activity.getParent() != null ? activity.getParent() : activity, org.zalvatec.abstractionmodule.R.style.DialogStyleLight);
    // Window features must be requested before setContentView adds content.
    this.dialogBox.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.dialogBox.setContentView(R.layout.acog_login_view);
    FMSEditText usernameString = (FMSEditText) this.dialogBox.findViewById(R.id.username);
    // Text colours are forced to black in code, whatever the layout or theme sets.
    usernameString.setTextColor(activity.getResources().getColor(android.R.color.black));
    FMSEditText passwordString = (FMSEditText) this.dialogBox.findViewById(R.id.password);
    passwordString.setTextColor(activity.getResources().getColor(android.R.color.black));
    FMSTextView loginHelp = (FMSTextView) this.dialogBox.findViewById(R.id.loginHelp);
    // Help closes the dialog and ends the launch as cancel does.
    loginHelp.setOnClickListener(view -> {
      AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().startWebInternalWidget(this.activity, this.activity.getString(org.zalvatec.component.authlib.R.string.login_help_url));

      this.dialogBox.dismiss();
      delegate.loginViewControllerDidCancel(this);
    });
    final FMSButton loginButton = (FMSButton) this.dialogBox.findViewById(R.id.loginButton);
    final FMSButton cancelButton = (FMSButton) this.dialogBox.findViewById(R.id.cancelButton);
    final ACOGLoginViewController this_ = this;
    cancelButton.setOnClickListener(view -> {
      this.dialogBox.dismiss();
      delegate.loginViewControllerDidCancel(this_);
    });
    // Fires when the dialog is cancelled, for example by the back key; a plain dismiss does not
    // trigger it.
    this.dialogBox.setOnCancelListener(d -> {
      this.dialogBox.dismiss();
      delegate.loginViewControllerDidCancel(this_);
    });
    loginButton.setOnClickListener((view) -> {
      // The keyboard is hidden before authenticate switches to lookup mode.
      FMSDevice.hideVirtualKeyboard(activity, view);
      authenticate();
    });
    usernameString.setOnKeyListener((view, keyCode, event) -> {
      // The search key is consumed so it does nothing in the username field; every other key keeps
      // its default handling.
      if (keyCode == KeyEvent.KEYCODE_SEARCH) return true;
      return false;
    });
    passwordString.setOnKeyListener((view, keyCode, event) -> {
      // Only the ACTION_DOWN event starts authenticate, so one Enter press, which sends a down and
      // an up event, logs in once; the up event falls through and returns false.
      if (keyCode == KeyEvent.KEYCODE_ENTER) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          FMSDevice.hideVirtualKeyboard(activity, view);
          authenticate();
          return true;
        }
      }
      if (keyCode == KeyEvent.KEYCODE_SEARCH) return true;
      return false;
    });
    // Once the dialog is on screen, asks the input method to show the keyboard for the username
    // field.
    this.dialogBox.setOnShowListener(dialogInterface -> ((InputMethodManager) usernameString.getContext().
        getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(usernameString, InputMethodManager.SHOW_IMPLICIT));
    // The initial mode is applied before show, with its visibility changes posted to the UI
    // thread.
    setMode(initMode);
    this.dialogBox.show();
  }

  public void dismiss() {
    // Closes the dialog without going through the cancel listener, so no delegate callback fires.
    this.dialogBox.dismiss();
  }
}
