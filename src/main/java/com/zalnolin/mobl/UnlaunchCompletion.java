package com.zalnolin.mobl;

/**
 * Called once when a component has been unlaunched.
 */
public interface UnlaunchCompletion {
	void completion();
}
