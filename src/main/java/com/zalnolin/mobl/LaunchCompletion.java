package com.zalnolin.mobl;

/**
 * Called once when a launch (or one of its steps) ends. componentUnlaunchableNotUnlaunchable means
 * success; any other reason says why the component did not launch.
 */
public interface LaunchCompletion {
	void completion(UnlaunchableComponentReason reason);
}
