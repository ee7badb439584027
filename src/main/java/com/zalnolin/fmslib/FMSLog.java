package com.zalnolin.fmslib;

import android.util.Log;

public class FMSLog {

	public static void v(String message) {
		Log.v(FMSApplication.APP_LOG_TAG, message);
	}
}
