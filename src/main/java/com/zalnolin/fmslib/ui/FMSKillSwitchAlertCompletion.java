package com.zalnolin.fmslib.ui;

/** Called when the user taps through a kill-switch alert. */
public interface FMSKillSwitchAlertCompletion {
	void completion();
}
