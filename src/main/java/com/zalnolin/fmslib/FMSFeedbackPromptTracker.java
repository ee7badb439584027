package com.zalnolin.fmslib;

import android.net.Uri;

import com.zalnolin.fmslib.xml.plist.PListFile;
import com.zalnolin.fmslib.xml.plist.domain.Dict;

import java.io.InputStream;

/**
 * Counts the launches that should lead to a feedback prompt, per feedback service URL, in the
 * preferences. The prompt is due once, at the PROMPT_AFTER_LAUNCHES-th launch.
 */
public class FMSFeedbackPromptTracker {

	static final int PROMPT_AFTER_LAUNCHES = 5;
	private static final String PREFERENCES = "fmslib_feedback";

	private final Uri uri;

	private FMSFeedbackPromptTracker(Uri uri) {
		this.uri = uri;
	}

	/** The feedback service: config.plist services/feedback (null without one). */
	public static Uri getUri() {
		try (InputStream in = FMSApplication.appContext().getAssets().open("files/config.plist")) {
			com.zalnolin.fmslib.xml.plist.domain.String url =
					((Dict) PListFile.PList(in).getRootElement()).getConfiguration("services/feedback");
			return url != null ? Uri.parse(url.getValue()) : null;
		} catch (Exception e) {
			return null;
		}
	}

	public static FMSFeedbackPromptTracker feedbackPromptTrackerWithURL(Uri uri) {
		return new FMSFeedbackPromptTracker(uri);
	}

	/** Counts one launch; true when the prompt is due now. Without a service it never is. */
	public synchronized boolean incrementTrackingCount() {
		if (uri == null) {
			return false;
		}
		String key = "launches_" + uri;
		String stored = FMSPreferences.preferenceString(PREFERENCES, key);
		int count = (stored.length() > 0 ? Integer.parseInt(stored) : 0) + 1;
		FMSPreferences.setPreferenceString(PREFERENCES, key, String.valueOf(count));
		return count == PROMPT_AFTER_LAUNCHES;
	}

	public Uri uri() {
		return uri;
	}
}
