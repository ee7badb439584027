package com.zalnolin.fmslib;

import android.os.Trace;

/** Named sections in the system trace. */
public class FMSTrace {

	public static void beginSection(String sectionName) {
		Trace.beginSection(sectionName);
	}

	public static void endSection() {
		Trace.endSection();
	}
}
