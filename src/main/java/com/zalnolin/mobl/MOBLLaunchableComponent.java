package com.zalnolin.mobl;

import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSFeedbackPromptTracker;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.mobl.MOBLLaunchableComponentInterface.ComponentOperationMode;

import java.util.Date;
import java.util.Map;

/**
 * Abstract base class for components that can be launched in a user interface.
 * Subclasses are expected to override implementationBundle()
 */
public abstract  class MOBLLaunchableComponent extends MOBLComponent {

	/**
	 * Set by finalLaunchStep and cleared again on unlaunch or when the loader reports that the
	 * view controller could not be installed.
	 */
	private MOBLLaunchableComponentInterface launchedInstance;
	private Class<MOBLLaunchableComponentInterface> principalClass;
	
	/**
	 * Instantiates a new MOBLLaunchableComponentInterface with implemented features based on the restrictions set by the component
	 */	
	
	public MOBLLaunchableComponentInterface instantiate() {
		MOBLLaunchableComponentInterface ret = null;
		if (principalClass() != null) {
			try {
				ret = principalClass().newInstance();
				// The instance is bound to the loader's launching activity, or to the current
				// foreground activity when no loader is set.
				ret.initWithComponent(this, loader == null ? FMSActivity.foregroundActivity() : loader.launchingActivity());
			} catch (Exception e) {
				// Failures are only printed. If construction fails, ret stays null, no operation
				// mode is applied and null is returned.
				e.printStackTrace();
			}
			
		}
		
		if (null != ret) {
			Boolean locked = isLocked();
			ComponentOperationMode op = ComponentOperationMode.ComponentOperationModeFullyRestricted;
			// Unlocked components, and locked ones whose license validates OK, run unrestricted.
			// Otherwise badLicenseBehavior() decides: 1 gives partial restriction, while 2 or any
			// other value keeps full restriction.
			if (!locked || license().validate() == MOBLComponentLicense.LicenseValidationResult.LicenseValidationResultOK) {
				op = ComponentOperationMode.ComponentOperationModeUnrestricted;
			}
			else {
				switch (badLicenseBehavior()) {
				case 1:
					op = ComponentOperationMode.ComponentOperationModePartiallyRestricted;
					break;
				case 2:
					op = ComponentOperationMode.ComponentOperationModeFullyRestricted;
					break;
				default:
					break;
				}
			}
			ret.setOperationMode(op);
		}
		
		return ret;
	}

	/**
	 * Returns the active instance of the launched interface
	 * @return A MOBLLaunchableComponentInterface class or its subclass that has been launched by this component
	 */
	public MOBLLaunchableComponentInterface launchedInstance() {
		return launchedInstance;
	}
	
	/**
	 * Returns a reference to the component's implementation bundle
	 * This method is abstract and must be overridden in subclasses to supply necessary information to MOBLLaunchableComponent's methods
	 * @return The MOBLBundle that describes the component's implementation
	 */
	public abstract MOBLBundle implementationBundle();
	
	/**
	 * Returns a reference to the component's principal class
	 * This is read from the NSPrincipalClass value in the Info.plist.
	 * 
	 * @return Java class of a MOBLLaunchableComponentInterface
	 */
	public Class<MOBLLaunchableComponentInterface> principalClass() {
		if (null == principalClass && null != implementationBundle()) {
			String principal = implementationBundle().stringForInfoDictionaryKey("NSPrincipalClass");
			try {
				// NSPrincipalClass is a simple name resolved inside
				// com.zalnolin.mobl.component. A found class is cached. A failed lookup
				// leaves the field null, so the next call tries again.
				principalClass = (Class<MOBLLaunchableComponentInterface>) Class.forName("com.zalnolin.mobl.component." + principal); 
			} catch (ClassNotFoundException e) {
				Log.d(FMSApplication.APP_LOG_TAG, "Could not find class for " + principal);
				e.printStackTrace();
			}
		}
		return principalClass;
	}
	
	@Override 
	public void finishInitialization(MOBLComponentManager compMan) {
		// This is a new instance created only to deliver the notification. It is not stored in
		// launchedInstance.
		instantiate().componentWasAddedToComponentManager(compMan);
		super.finishInitialization(compMan);
	}
	
	@Override 
	public void finishUpdate(MOBLComponentManager compMan) {
		instantiate().componentWasUpdatedByComponentManager(compMan);
		super.finishUpdate(compMan);		
	}
	
	@Override
	public void finalizeLaunch() {
		super.finalizeLaunch();
		//set last launch prior to calling the launch method
		setLastLaunch(new Date());

		//call back the launch method and let the method know we're launching
		launchMethod.finalizeComponentLaunch(this);

		// The feedback prompt check runs only after the last launch time is recorded and the
		// launch method has been called back.
		checkIfPromptShouldBePresented();
	}
	
	@Override
	public void finalLaunchStep() {
		// The instance must exist before the loader installs the view controller. The completion
		// drops it again if installation fails.
		launchedInstance = instantiate();
		if (null == launchedInstance) {
			abortLaunchWithReason(UnlaunchableComponentReason.componentUnlaunchableBecauseOfUnknownReason);
			return;
		}
		loader.installComponentViewController(this, new LaunchCompletion() {
			@Override
			public void completion(UnlaunchableComponentReason reason) {
				// Only componentUnlaunchableNotUnlaunchable means success. Any other reason aborts
				// the launch instead of finalizing it.
				if (reason != UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable) {
     				abortLaunchWithReason(reason);
     				launchedInstance = null;
     			} else {
     				finalizeLaunch();
     			}
				
			}
		}, launchOptions);
	}
	
	@Override
	public void performUnlaunch() {
		// This assumes a completed launch, so launchedInstance is non-null. The instance is told
		// it will unload before its view controller is removed.
		launchedInstance.componentWillUnload();
		loader.uninstallComponentViewController(this, unlaunchOptions);
		launchedInstance = null;
		super.performUnlaunch();
	}
	
	//return a preference key used to hold the last launch time for this component
	private String lastLaunchKey() {	
		// There is one key per component, so identifier "abc" is stored under "lastLaunch_abc" in
		// the "mobl" preferences.
		return "lastLaunch_" + identifier();
	}
	
	//set the recorded last launch for this component in preferences
	private void setLastLaunch(Date date) {
		FMSPreferences.setPreferenceString("mobl", lastLaunchKey(), FMSDate.stringFromDate(date));
	}
	
	//return the last launch date.  If none has been recorded, return the distantPast date.
	public Date lastLaunch() {
		String lastLaunch = FMSPreferences.preferenceString("mobl", lastLaunchKey());
		return FMSDate.dateFromString(lastLaunch, FMSDate.distantPast());
	}
	
	private void checkIfPromptShouldBePresented() {

		// Only bundles that set this boolean count launches. The loader shows the prompt only when
		// incrementTrackingCount() returns true.
		if (bundle().booleanForInfoDictionaryKey("MOBL-shouldIncrementFeedbackCounter")) {

			FMSFeedbackPromptTracker tracker = FMSFeedbackPromptTracker.feedbackPromptTrackerWithURL(FMSFeedbackPromptTracker.getUri());
			if(tracker.incrementTrackingCount()) {
				loader.presentPromptForFeedback(tracker.uri());
			}
		}
	}

	public Map capabilities() {
		return null;
	}
}
