package com.zalnolin.fmslib.net.feedback;

/** What the feedback form sends, as JSON (Gson). */
public class FMSFeedback {
	public String email;
	public String text;
}
