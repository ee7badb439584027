package com.zalnolin.mobl;

/**
 * How a component is opened. Called on the UI thread once the principal class instance exists; it
 * tells that instance what to show.
 */
public interface MOBLComponentLaunchMethod {

	void finalizeComponentLaunch(MOBLLaunchableComponent component);
}
