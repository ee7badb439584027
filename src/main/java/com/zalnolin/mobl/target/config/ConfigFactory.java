/*
 * One lazily made shared instance, created under the class lock. Its getters read config.plist
 * through MOBL.config() on each call, so a changed config is seen at once. The context passed to
 * getInstance is not kept.
 */
package com.zalnolin.mobl.target.config;

import android.content.Context;

import com.zalnolin.mobl.MOBL;

/**
 * The target's server addresses and launcher options, read from config.plist: services/updater,
 * services/catalog and the booleans of the "launcher" dictionary.
 */
public class ConfigFactory {

	private static ConfigFactory instance;

	public static synchronized ConfigFactory getInstance(Context context) {
		if (instance == null) {
			instance = new ConfigFactory();
		}
		return instance;
	}

	public String getUpdaterUrl() {
		// A missing key yields an empty string rather than null.
		return MOBL.config().stringForKey("services/updater", "");
	}

	public String getCatalogUrl() {
		return MOBL.config().stringForKey("services/catalog", "");
	}

	public boolean isShowUpdateTab() {
		return MOBL.config().booleanForKey("launcher/showUpdateTab");
	}

	public boolean homeHasQuickSearchBar() {
		return MOBL.config().booleanForKey("launcher/homeHasQuickSearchBar");
	}

	public boolean disableComponentReordering() {
		return MOBL.config().booleanForKey("launcher/disableComponentReordering");
	}

	public boolean isAccounOnStart() {
		return MOBL.config().booleanForKey("launcher/accountOnStart");
	}
}
