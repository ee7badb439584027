/*
 * Base activity for the immunisation screens. On creation it hides the support action bar unless
 * the app runs in the Rainier container mode. Subclasses call set_orientation_according_to_screen
 * and setTitle after setContentView: the first locks phones to portrait and lets other devices
 * follow the sensor, and the second writes into the title bar view of the current layout.
 * exitComponent starts the launcher with clear-top and then closes this screen.
 */
package org.zalvatec.component.immunizations.comp.immunisation_component;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.mobl.MOBL;

import org.zalvatec.absmodel.target.AbsTargetFactory;
import org.zalvatec.absmodel.ui.activity.BaseAppletActivity;
import org.zalvatec.component.immunizations.R;

public class PoppedActivity extends BaseAppletActivity{
	/**
	 * Set to true by set_orientation_according_to_screen when the device is not classed as a
	 * phone.
	 */
	public boolean it_is_tab=false;
	protected boolean allowCastomTitle=true;
	private static int popCount=0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if(MOBL.moblMode() != MOBL.MOBLMode.MOBLModeRainierContainer) {
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.hide();
            }
        }
	}
	
	/**
	 * The result depends only on device class, in both current orientations: phones are locked to
	 * portrait, and every other class follows the sensor and sets it_is_tab.
	 */
	public void set_orientation_according_to_screen()
	{
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) 
		{
			if(MOBL.deviceClass() == MOBL.DeviceClass.DeviceClassPhone)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				
				it_is_tab = true;
			}
		}
		else
		{
			if(MOBL.deviceClass() == MOBL.DeviceClass.DeviceClassPhone)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				
				it_is_tab = true;
			}
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		// The platform setTitle is not called, so only the custom title bar changes; if the layout
		// has no such view, the call does nothing.
		FMSTextView activityTitle_ = (FMSTextView) findViewById(R.id.TextView01_TitleBar);
		if (activityTitle_ != null) {
			((View)activityTitle_.getParent()).setBackgroundResource(R.drawable.lancher_title_gradient_bg);
			activityTitle_.setText(title);
		}		
	}
	

	protected void exitComponent() {
		// The launcher is started with clear-top before finish(), so the activities above it are
		// removed as well.
		AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().startLauncherActivityClearTop(PoppedActivity.this, null);
		finish();
	}
	
	/**
	 * Returning false means no search UI is started when search is requested.
	 */
	@Override
	public boolean onSearchRequested() {
// This method is called on the search key  		
		return false;
	}	
}
