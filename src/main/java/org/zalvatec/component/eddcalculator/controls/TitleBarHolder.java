/*
 * Binds the hosting activity's back, about and close title-bar controls by id and gives each a
 * click handler. Back and close both hand off to the activity's onBackPressed. The default about
 * handler opens a fullscreen AboutDialogFragment on the general page and logs a telemetry entry.
 * setupAboutButtonOnClick later replaces that handler so the page shown follows the current
 * fragment. A view keeps only one click listener, so whichever was set last wins.
 */
package org.zalvatec.component.eddcalculator.controls;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;

import com.zalnolin.fmslib.telemetry.FMSTelemetry;
import com.zalnolin.fmslib.ui.FMSButton;

import org.zalvatec.component.eddcalculator.R;
import org.zalvatec.component.eddcalculator.activity.EddCalculatorLauncherActivity;
import org.zalvatec.component.eddcalculator.fragment.AboutDialogFragment;
import org.zalvatec.component.eddcalculator.fragment.CalculatorFragment;
import org.zalvatec.component.eddcalculator.fragment.EddBaseFragment;

public class TitleBarHolder {
	
	private ImageView mBackButton;
	private FMSButton mCloseButton;
	private ImageView mAboutButton;
	/**
	 * Assigned on each about click rather than in the constructor; the cast requires the activity
	 * passed in to be a FragmentActivity.
	 */
	private FragmentManager fm;
	
	/**
	 * The views are looked up before initListeners runs, because the listeners are attached to
	 * these fields. The activity's layout must therefore already contain all three ids.
	 */
	public TitleBarHolder(final Activity activity) {
		mBackButton = (ImageView) 		 activity.findViewById(R.id.edd_titlebar_button_left);
		mAboutButton = (ImageView) 		 activity.findViewById(R.id.edd_titlebar_button_right);
		mCloseButton = (FMSButton)		 activity.findViewById(R.id.edd_titlebar_button_close);
		activity.findViewById(R.id.edd_titlebar_button_left);
		initListeners(activity);
	}
	
	public ImageView getBackButton() {
		return mBackButton;
	}
	
	public ImageView getAboutButton() {
		return mAboutButton;
	}
	
	public FMSButton getCloseButton() {
		return mCloseButton;
	}

	private void initListeners(final Activity activity) {
		
		// Uses the clicked view's context, not the captured activity, so this works only while
		// that context is the Activity itself.
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				((Activity) v.getContext()).onBackPressed();
			}
		});
		
		mAboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The manager comes from the activity given to the constructor, so the dialog
				// lands in that activity's fragment manager.
				fm = ((FragmentActivity)activity).getSupportFragmentManager();
		    	AboutDialogFragment aboutDialogFragment = new AboutDialogFragment();
				aboutDialogFragment.setUrl("file:///android_asset/components/EDD Calculator/about.html");
				aboutDialogFragment.setFullscreen(true);
				// The tag lets the dialog be found again in the fragment manager.
				aboutDialogFragment.show(fm, "mAboutDialogFragment");
				// telemetry
				FMSTelemetry.addEntry("edd_about_shown", "3C76EA04-E798-4BD3-BD8D-6A2F6BDDF998");
			}
		});
		
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				((Activity) view.getContext()).onBackPressed();
			}
		});
	}
	/**
	 * Replaces the listener set in initListeners, so after this call that handler's telemetry
	 * entry is no longer logged from this button.
	 */
	public void setupAboutButtonOnClick(final EddCalculatorLauncherActivity activity,
			final EddBaseFragment currFragment) {
		mAboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The second argument is true only when the calculator's link is the general about
				// page. For example, the EDD calculator yields about.html and gives true; the LMP
				// calculator yields edd_about_lpm.html and gives false.
				if (currFragment instanceof CalculatorFragment){
					String aboutLink = ((CalculatorFragment) currFragment).getAboutLinkAccordingToCalculator();
					activity.showAboutDialogFragment(((CalculatorFragment) currFragment).getAboutLinkAccordingToCalculator(),
					 aboutLink.equals("file:///android_asset/components/EDD Calculator/about.html"));
				} else {
					// Any other fragment, including a null one (instanceof is false for null),
					// gets the general page with the flag set.
					activity.showAboutDialogFragment("file:///android_asset/components/EDD Calculator/about.html", true);
				}
			}
		});
	}

}
