package com.zalnolin.mobl;

/**
 * Opens the component at its start.
 */
public class MOBLComponentLaunchMethodNormal implements MOBLComponentLaunchMethod {

	@Override
	public void finalizeComponentLaunch(MOBLLaunchableComponent component) {
		component.launchedInstance().componentDidLoad();
	}
}
