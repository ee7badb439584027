package com.zalnolin.mobl;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The host as the components see it: the app's mode and device class, its config.plist, where
 * bundles, documents, caches and licences live, and how URLs are opened.
 */
public final class MOBL {

	public enum MOBLMode {
		MOBLModeStandalone,
		MOBLModeComponent,
		MOBLModeRainierContainer,
		MOBLModeBakerContainer
	}

	public enum DeviceClass {
		DeviceClassPhone,
		DeviceClassTablet
	}

	private static final String kAssetPrefix = "/android_asset/";

	private static MOBLConfig config;

	private MOBL() {
	}

	/**
	 * This app is a container whose launcher is the Library grid of components.
	 */
	public static MOBLMode moblMode() {
		return MOBLMode.MOBLModeBakerContainer;
	}

	/**
	 * Large and extra-large screens are tablets.
	 */
	public static DeviceClass deviceClass() {
		int size = FMSApplication.appContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? DeviceClass.DeviceClassTablet : DeviceClass.DeviceClassPhone;
	}

	public static synchronized MOBLConfig config() {
		if (config == null) {
			config = new MOBLConfig(Uri.parse("file:///android_asset/files/config.plist"));
		}
		return config;
	}

	public static String product() {
		return "acog3";
	}

	/**
	 * file:///android_asset/... opens the asset, any other file URL the file.
	 */
	public static InputStream inputStreamForURL(Uri url) throws IOException {
		String path = url.getPath();
		if (path == null) {
			throw new IOException("No path in " + url);
		}
		if (path.startsWith(kAssetPrefix)) {
			return FMSApplication.appContext().getAssets().open(path.substring(kAssetPrefix.length()));
		}
		return new FileInputStream(path);
	}

	public static Uri urlForInstalledComponents() {
		return Uri.fromFile(new File(FMSApplication.appContext().getFilesDir(), "components"));
	}

	public static Uri urlForDocuments() {
		return Uri.fromFile(new File(pathForDocuments()));
	}

	public static String pathForDocuments() {
		return new File(FMSApplication.appContext().getFilesDir(), "Documents").getPath();
	}

	public static String pathForCaches() {
		return FMSApplication.appContext().getCacheDir().getPath();
	}

	public static String pathForComponentLicenses() {
		return new File(FMSApplication.appContext().getFilesDir(), "licenses").getPath();
	}

	/**
	 * The device id that component licences are issued for.
	 */
	public static String deviceIdentifier() {
		return FMSDevice.getSubscriptionId();
	}

	public static double screenDensity() {
		return FMSApplication.appContext().getResources().getDisplayMetrics().density;
	}

	/**
	 * "#RRGGBB" or "#AARRGGBB" (or a colour name); 0, meaning no colour, when absent or unreadable.
	 */
	public static int parseColor(String color) {
		if (color == null) {
			return 0;
		}
		try {
			return Color.parseColor(color.trim());
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	/**
	 * Some app on the device can view the URL.
	 */
	public static boolean canOpenURL(Uri url) {
		Context context = FMSApplication.appContext();
		return new Intent(Intent.ACTION_VIEW, url).resolveActivity(context.getPackageManager()) != null;
	}

	public static boolean isURLDisplayableInWebview(Uri url) {
		String scheme = url.getScheme();
		return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
	}

	public static boolean getBooleanFromAppDictionary(String key, boolean defaultValue) {
		return config().booleanForKey(key, defaultValue);
	}
}
