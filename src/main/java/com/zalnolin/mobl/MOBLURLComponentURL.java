package com.zalnolin.mobl;

import android.net.Uri;

import com.zalnolin.fmslib.xml.plist.domain.Dict;
import com.zalnolin.fmslib.xml.plist.domain.True;

/**
 * One URL description of a URL component: keys url, force-external, confirm-title and
 * confirm-message. The component it belongs to is not needed to read them.
 */
public class MOBLURLComponentURL {

	private final Dict description;

	public MOBLURLComponentURL(Dict description, MOBLURLComponent component) {
		this.description = description;
	}

	public Uri url() {
		return Uri.parse(stringForKey("url"));
	}

	public boolean forceExternalViewer() {
		return description.getConfigurationObject("force-external") instanceof True;
	}

	public String launchConfirmationTitle() {
		return stringForKey("confirm-title");
	}

	public String launchConfirmationMessage() {
		return stringForKey("confirm-message");
	}

	private String stringForKey(String key) {
		com.zalnolin.fmslib.xml.plist.domain.String value = description.getConfiguration(key);
		return value != null ? value.getValue() : null;
	}
}
