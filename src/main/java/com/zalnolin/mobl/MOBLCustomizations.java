package com.zalnolin.mobl;

/**
 * Per-app hooks, named by config.plist global/CustomizationClass (a class in
 * com.zalnolin.mobl.customizations). The defaults know no user and do nothing on refresh.
 */
public class MOBLCustomizations {

	public String userIdentifier() {
		return null;
	}

	public String userEmail() {
		return null;
	}

	public void componentManagerDidRefreshComponents(MOBLComponentManager componentManager) {
	}
}
