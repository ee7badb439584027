package com.zalnolin.fmslib.ui;

/** The answer to FMSKillSwitchClient.query: exactly one of the two is called. */
public interface FMSKillSwitchCompletion {
	void result(Object userData, FMSKillSwitchResponse response);

	void error(Object userData, FMSKillSwitchClient.Errors error);
}
