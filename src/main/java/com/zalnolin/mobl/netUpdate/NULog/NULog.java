package com.zalnolin.mobl.netUpdate.NULog;

import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;

/**
 * Log of the update engine. Formats take "%@" for any argument.
 */
public class NULog {
	public static void NULogWriter(String format, Object... args) {
		Log.d(FMSApplication.APP_LOG_TAG, "NetUpdate: " + String.format(format.replace("%@", "%s"), args));
	}
}
