package org.zalvatec.absmodel.target;

import android.content.Context;

import com.zalnolin.mobl.target.BaseDelegateActions;

/**
 * The process-wide service locator. A target's factory (BaseTargetFactory) builds itself into
 * targetFactoryInstance and fills in the delegates that the components reach through
 * getAbsInstance().
 */
public abstract class AbsTargetFactory {

	/** The type of a target's search start configuration. */
	public static class AbsTargetSearchStartConfigurator {
	}

	protected static AbsTargetFactory targetFactoryInstance;

	protected Context applicationContext;
	protected BaseDelegateActions delegateActions;
	protected AbsDelegateStartApplicationModules delegateStartApplicationModules;

	public AbsTargetFactory(Context context) {
		applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static AbsTargetFactory getAbsInstance() {
		return targetFactoryInstance;
	}

	public BaseDelegateActions getDelegateActions() {
		return delegateActions;
	}

	public AbsDelegateStartApplicationModules getDelegateStartApplicationModules() {
		return delegateStartApplicationModules;
	}
}
