/*
 * Application startup: after the base setup runs, it creates the target factory singleton and
 * stores it in the inherited instanceFactory. It then installs the ACOG launcher configuration and
 * sets the log tag to the package name.
 */
package org.zalnorix.acog.lancher.activity;

import com.zalnolin.fmslib.ui.FMSEnterFeedbackDialogFragment;
import com.zalnolin.mobl.MOBLApplication;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.target.DelegatLauncherConfig;

import org.zalnorix.acog.ACOGEnterFeedbackDialogFragment;
import org.zalnorix.acog.bll.target.ACOGDelegateLauncherConfig;

public class ACOGApplication extends MOBLApplication{
	@Override
	public void onCreate() {
		super.onCreate();
		
		// The factory must exist before getInstance is called and before the launcher config is
		// attached to it.
		BaseTargetFactory.createInstance(getApplicationContext());
		instanceFactory = BaseTargetFactory.getInstance();
		DelegatLauncherConfig delegateLauncherConfig = new ACOGDelegateLauncherConfig();
		instanceFactory.setDelegatLauncherConfig(delegateLauncherConfig);
		setAppLogTag(getPackageName());
	}
	
	@Override
	public FMSEnterFeedbackDialogFragment getEnterFeedbackDialogFragment() {
		return new ACOGEnterFeedbackDialogFragment();
	}
	
	@Override
	public String getApplicationFLAVOR() {
		// The flavor is a fixed value, whatever the build.
		return "production";
	}
}
