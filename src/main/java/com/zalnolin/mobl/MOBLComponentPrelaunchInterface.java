package com.zalnolin.mobl;

import android.app.Activity;

/**
 * A bundle's MOBL-PrelaunchClass (in com.zalnolin.mobl.component.prelaunch, with a public
 * no-argument constructor) runs before the component launches and lets the launch go on or stops
 * it through the completion.
 */
public interface MOBLComponentPrelaunchInterface {

	void setComponent(MOBLComponent component);

	void prelaunchWithCompletion(LaunchCompletion completion, Activity launchingActivity);
}
