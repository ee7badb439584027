package com.zalnolin.mobl.target;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.zalnolin.mobl.MOBL;

import java.io.File;

/**
 * The target's brand, where component files live, and the addresses of its services (config.plist
 * "services").
 */
public class BaseDelegateActions {

	public String getBrandName() {
		return BaseTargetFactory.getInstance().getTargetConfig().getBrandName();
	}

	/** Installed component bundles and the content downloaded for them, one folder each. */
	public String getComponenFilePath() {
		// The components keep their caches in folders made here with mkdir, one level only.
		File folder = new File(MOBL.urlForInstalledComponents().getPath());
		folder.mkdirs();
		return folder.getPath();
	}

	/** config.plist services/&lt;key&gt;, e.g. "authentication". */
	public String getComponentActiveUrl(Context context, String key) {
		return MOBL.config().stringForKey("services/" + key);
	}

	public File getSDCardAbsolutePathEnviromentCache() {
		return new File(MOBL.pathForCaches());
	}

	/** "Debug" for a debuggable build (components then use their QA servers), else "Release". */
	public String getServerModeState(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? "Debug" : "Release";
	}
}
