package org.zalvatec.component.indicateddeliveries.controls;

import android.app.Activity;
import android.widget.ImageView;

/**
 * The EDD calculator's title bar (same view ids, back and close call onBackPressed); its right
 * button serves here as the menu button, whose listener IDLauncherActivity sets.
 */
public class TitleBarHolder extends org.zalvatec.component.eddcalculator.controls.TitleBarHolder {

	public TitleBarHolder(Activity activity) {
		super(activity);
	}

	public ImageView getMenuButton() {
		return getAboutButton();
	}
}
