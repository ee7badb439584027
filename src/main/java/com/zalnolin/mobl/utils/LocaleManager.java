package com.zalnolin.mobl.utils;

import android.content.Context;
import android.content.res.Configuration;

import com.zalnolin.fmslib.FMSPreferences;

import java.util.Locale;

/**
 * The app's language. A language saved in the preferences (key "language", a code such as "fr")
 * replaces the device's for the app's resources.
 */
public class LocaleManager {

	public static final String kSavedLanguage = "language";

	private Locale locale;

	public static void setSavedLocale(Context context) {
		String language = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kSavedLanguage);
		if (language.length() > 0) {
			Locale locale = new Locale(language);
			Locale.setDefault(locale);
			Configuration configuration = new Configuration(context.getResources().getConfiguration());
			configuration.setLocale(locale);
			context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
		}
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public Locale getLocale() {
		return locale;
	}
}
