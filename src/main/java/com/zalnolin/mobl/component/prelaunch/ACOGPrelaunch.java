/*
 * Decides, before a component launches, whether the current ACOG member may go ahead, and reports
 * the result through the stored LaunchCompletion. prelaunchWithCompletion records the completion
 * and activity, then picks one of three paths: a keepalive check, offline access on an unexpired
 * token, or a full login screen. The login view controller is created lazily on the UI thread and
 * calls back into this object as its delegate. A failed keepalive falls back to the offline check,
 * and an expired token there falls back to full login. prelaunchWithCompletion must run first,
 * since most paths read the two fields it sets.
 */
package com.zalnolin.mobl.component.prelaunch;

import android.app.Activity;

import com.zalnolin.fmslib.telemetry.FMSTelemetry;
import com.zalnolin.mobl.LaunchCompletion;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentPrelaunchInterface;
import com.zalnolin.mobl.UnlaunchableComponentReason;

import org.zalnorix.acog.ACOGLoginViewController;
import org.zalnorix.acog.ACOGMember;

public class ACOGPrelaunch implements MOBLComponentPrelaunchInterface,
		ACOGLoginViewController.ACOGLoginViewControllerDelegate {

	/**
	 * Stays null until presentLoginViewController creates it, then is reused by later login and
	 * keepalive requests.
	 */
	private ACOGLoginViewController loginViewController;
	private LaunchCompletion completion;
	private MOBLComponent component;
	private Activity launchingActivity;

	/**
	 * Builds the controller in lookup mode on the UI thread; the field is assigned inside the
	 * posted Runnable, so work that reads it must also go through runOnUiThread after this call.
	 */
	public void presentLoginViewController() {
		launchingActivity.runOnUiThread(new Runnable() {
			public void run() {
				loginViewController = new ACOGLoginViewController(
						launchingActivity,
						ACOGLoginViewController.ACOGLoginViewControllerMode.MODE_LOOKUP,
						ACOGPrelaunch.this);
			}
		});
	}

	public void setComponent(MOBLComponent component) {
		this.component = component;
	}

	public void prelaunchWithCompletion(final LaunchCompletion completion,
			final Activity launchingActivity) {

		ACOGMember member = ACOGMember.member();
		boolean invalidUser = !member.isValidUser();
		boolean userTokenExists = member.isTokenExist();

		this.completion = completion;
		this.launchingActivity = launchingActivity;

		// Token plus invalid user tries a keepalive, token plus valid user uses the session
		// offline, and no token shows the full login screen.
		if (userTokenExists) {
			if (invalidUser) // keepalive
				keepAlive(member);
			else // no keepalive, offline connection
				offlineConnection(member);
		} else // full login
			login();
	}

	private void offlineConnection(ACOGMember member) {
		// An unexpired token grants offline access; an expired one clears the member and forces a
		// full login.
		if (!member.isTokenExpire()) {
			FMSTelemetry.addEntry("acog_auth_allowed_offline_access",
					"email_address", member.username());

			// When a controller already exists, the did-login path is used so that it is dismissed
			// before the launchable result is reported.
			if (loginViewController != null)
				loginViewControllerDidLogin(loginViewController);
			else
				completion
						.completion(UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable);
		} else {
			FMSTelemetry.addEntry("acog_auth_denied_offline_access",
					"email_address", member.username());
			member.expireMember();
			login();
		}
	}

	private void keepAlive(final ACOGMember member) {
		if (loginViewController == null)
			presentLoginViewController();

		// Both Runnables are queued through runOnUiThread in order, so the one that creates the
		// controller runs before this one reads it.
		launchingActivity.runOnUiThread(new Runnable() {
			public void run() {
				loginViewController.tryKeepaliveConnection(member);
			}
		});

	}

	private void login() {

		if (loginViewController == null)
			presentLoginViewController();

		launchingActivity.runOnUiThread(new Runnable() {
			public void run() {
				loginViewController
						.setMode(ACOGLoginViewController.ACOGLoginViewControllerMode.MODE_LOGIN);
			}
		});
	}

	public void loginViewControllerDidLogin(
			final ACOGLoginViewController controller) {

		// Dismissal and the launchable result both happen on the UI thread, in that order.
		launchingActivity.runOnUiThread(new Runnable() {
			public void run() {
				controller.dismiss();
				ACOGPrelaunch.this.completion
						.completion(UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable);
			}
		});
	}

	public void loginViewControllerDidCancel(
			ACOGLoginViewController controller) {
		// Reports the user's cancel on the calling thread and leaves dismissing to the controller.
		completion
				.completion(UnlaunchableComponentReason.componentUnlaunchableBecauseLaunchCanceledByUser);
	}

	public void loginViewControllerKeepAliveFail(
			ACOGLoginViewController controller, ACOGMember user) {
		// A failed keepalive still lets the user in offline if the token has not expired;
		// otherwise it ends in a full login.
		offlineConnection(user);
	}

}
