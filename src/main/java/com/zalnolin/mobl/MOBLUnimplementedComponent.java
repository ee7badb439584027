package com.zalnolin.mobl;

/**
 * A bundle of type 0 (or with no type): it is listed but has nothing to launch, so a launch ends
 * with the loader's "other error" alert.
 */
public class MOBLUnimplementedComponent extends MOBLComponent {

	@Override
	void finalLaunchStep() {
		abortLaunchWithReason(UnlaunchableComponentReason.componentUnlaunchableBecauseOfOtherError);
	}
}
