package com.zalnolin.fmslib;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Named preference files of the application context. An absent string reads as "", an absent
 * boolean as false.
 */
public class FMSPreferences {

	public static String DEFAULT_PREFERENCES_NAME = "FMSPreferences";

	private static SharedPreferences preferences(String file) {
		return FMSApplication.appContext().getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	public static String preferenceString(String file, String key) {
		return preferences(file).getString(key, "");
	}

	/** A null value removes the key. */
	public static void setPreferenceString(String file, String key, String value) {
		if (value == null) {
			removePreference(file, key);
		} else {
			preferences(file).edit().putString(key, value).apply();
		}
	}

	public static boolean preferenceBoolean(String file, String key) {
		return preferences(file).getBoolean(key, false);
	}

	public static void setPreferenceBoolean(String file, String key, boolean value) {
		preferences(file).edit().putBoolean(key, value).apply();
	}

	public static boolean preferenceExists(String file, String key) {
		return preferences(file).contains(key);
	}

	public static void removePreference(String file, String key) {
		preferences(file).edit().remove(key).apply();
	}

	/** The keys of the file that the regular expression matches whole. */
	public static Set<String> keysMatching(String file, String regex) {
		Pattern pattern = Pattern.compile(regex);
		Set<String> keys = new HashSet<String>();
		for (String key : preferences(file).getAll().keySet()) {
			if (pattern.matcher(key).matches()) {
				keys.add(key);
			}
		}
		return keys;
	}
}
