/*
 * Holds application-wide settings, read once from Android resources, the package manager and
 * shared preferences, plus helpers that open bundled HTML assets and check connectivity. The
 * constructor runs initApplicationInformation, which sets the FMSPreferences file name before
 * reading, so every later preference getter and setter uses the same brand-named file. Setters for
 * the TOS, first-load and updater flags update the field and also persist through FMSPreferences.
 * Icon width is computed lazily on first request from display metrics.
 */
package com.zalnolin.mobl.target;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.target.config.ConfigFactory;

import java.io.IOException;
import java.io.InputStream;

public class BaseTargetConfig {
	/**
	 * Preference keys used both when reading in initApplicationInformation and when persisting in
	 * the setters.
	 */
	private static final String kDidAcceptTOS = "isTosAccepted";
	private static final String kFirstLoad = "firstLoad";
	private int verionCode;
	private String softwareVersion;
	private boolean applicationFirstLoad = true;
	private boolean updaterFirstSend = false;
	private boolean applicationUpdateWasCall = false;
	private Context mContext;
	private boolean isShowTos = true;
	private boolean isPohone;
	private int vReaderVersion = 13;

	private String brandName = "";
	private String app_name = "";
	private String updateUrl;
	private int widthIcon = 0;
	private String app_commit;
	private boolean allowAccountInSystem = false;
	private boolean allowSoftwareActivation = false;
	private boolean allowCatalog = false;
	
	public BaseTargetConfig(Context context) {
		this.mContext = context;
		initApplicationInformation(mContext);
	}

	public void initApplicationInformation(final Context context) {
		
		mContext = context;
		// Sets the shared static preference name from Brand_Name before the getSharedPreferences
		// call below, so reads here and FMSPreferences writes later use the same file; for
		// example, brand "Foo" gives "Foo_Preferences".
		FMSPreferences.DEFAULT_PREFERENCES_NAME = mContext.getString(R.string.Brand_Name) + "_Preferences";
		SharedPreferences mSharedPreferences = mContext.getApplicationContext().getSharedPreferences(FMSPreferences.DEFAULT_PREFERENCES_NAME, 0);
		applicationFirstLoad = mSharedPreferences.getBoolean(kFirstLoad, true);
		applicationUpdateWasCall = mSharedPreferences.getBoolean("updateCall", false);
		isShowTos = mSharedPreferences.getBoolean("showTos", true);
		
		// parseBoolean yields true only for the text "true", ignoring case; any other resource
		// text disables the feature.
		allowAccountInSystem = Boolean.parseBoolean(mContext.getString(R.string.allowAccountInSystem));
		allowSoftwareActivation = Boolean.parseBoolean(mContext.getString(R.string.allowSoftwareActivation));
		allowCatalog = Boolean.parseBoolean(mContext.getString(R.string.allowCatalog));
		// Throws NumberFormatException out of the constructor if READER_VERSION is not an integer
		// string.
		vReaderVersion = Integer.parseInt(mContext.getString(R.string.READER_VERSION));
		brandName = mContext.getString(R.string.Brand_Name);
		app_commit = "ed2b29833";
		
		// If the package lookup fails, verionCode stays 0 and softwareVersion stays null.
		try {
			verionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			softwareVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}
		
		// Needs mContext, which is assigned at the top of this method.
		isPohone = isPhoneDevice();
		
		// The updater URL is captured once here for isSLSConnection, while getUpdaterHost asks
		// ConfigFactory again on every call.
		updateUrl = ConfigFactory.getInstance(context).getUpdaterUrl();
	}
	
	/**
	 * Starts from a quarter of the shorter screen side minus 20, then density buckets override it.
	 * Example: 720 px at density 1.0 gives (720-20)/4 = 175, capped to 114; density 1.5 gives 112;
	 * density 2.0 gives 130 on a phone and 200 otherwise.
	 */
	private void setWidthIcon(Context context){		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int w = Math.min(metrics.widthPixels, metrics.heightPixels);
		float density  = context.getResources().getDisplayMetrics().density;
		final int sideGap = 20;
		widthIcon = (w - sideGap) / 4;
		if (density >= 2.5)
			widthIcon = (MOBL.deviceClass() == MOBL.DeviceClass.DeviceClassPhone) ? 170 : 200;
		else if (density >= 2.0)
			widthIcon = (MOBL.deviceClass() == MOBL.DeviceClass.DeviceClassPhone) ? 130 : 200; 
		else if (density >= 1.5)
			widthIcon = 112;
		else
			if (widthIcon > 114) widthIcon = 114;

	
	}
	

	
	
	public String getApp_commit() {
		return app_commit;
	}


	/**
	 * Device Size small , normal and etc.<br>
	 * 
	 * @return - {@linkplain Boolean} <b>true</b> - phone<br>
	 *         <b>false</b> - tablet
	 */
	private boolean isPhoneDevice() {
		// Masks the screen size bits, so small, normal and undefined sizes all count as a phone;
		// only large and xlarge count as a tablet.
		boolean isXLarge = (mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		boolean isLarge = (mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
		if (!isXLarge && !isLarge) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The method returns error text for current index<br>
	 * 
	 * @param index
	 *            - {@linkplain Integer} index of error
	 * @return  - {@linkplain String}
	 */
	public String getError(int index) {
		// index must lie within application_errors, otherwise an ArrayIndexOutOfBoundsException is
		// thrown.
		return mContext.getResources().getStringArray(
				R.array.application_errors)[index];
	}

	/**
	 * The method returns array object by resource<br>
	 * 
	 * @param resources
	 * @return - {@linkplain String[]} array resource
	 */
	public String[] getArrayString(int resources) {
		// Returns null when no context is set, which SearchManager checks for before indexing.
		if (mContext == null)
			return null;
		return mContext.getResources().getStringArray(resources);
	}

	/**
	 * Method returns icon width size
	 */
	public int getWidthIcon(Context context) {
		// Zero marks "not computed yet"; the context argument is only used on the first call, and
		// later calls return the cached value.
		if (widthIcon == 0)
			setWidthIcon(context);
		return widthIcon;
	}

	public String getBrandName() {
		return brandName;
	}

	public int getvReaderVersion() {
		return vReaderVersion;
	}
	
	public void setvReaderVersion(int vReaderVersion) {
		this.vReaderVersion = vReaderVersion;
	}

	public boolean isAllowCatalog() {
		return allowCatalog;
	}

	public String getSoftwareVersion() {
		return softwareVersion;
	}

	public int getVerionCode() {
		return verionCode;
	}

	public boolean isApplicationFirstLoad() {
		return applicationFirstLoad;
	}

	public String getDeviceSoftwareVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getApplicationName() {
		return app_name;
	}

	public boolean isApplicationUpdateWasCall() {
		return applicationUpdateWasCall;
	}

	public void setApplicationUpdateWasCall(boolean applicationUpdateWasCall) {
		this.applicationUpdateWasCall = applicationUpdateWasCall;
	}

	public String getDeviceId() {
		return FMSDevice.getSubscriptionId();
	}

	public boolean isUpdaterFirstSend() {
		return updaterFirstSend;
	}

	public boolean isPohone() {
		return isPohone;
	}

	public String getServiceEmail() {
		return mContext.getString(R.string.serviceEmail);
	}
	
	public String getSupportEmail() {
		return mContext.getString(R.string.supportEmail);
	}

	public boolean isShowTos() {
		return isShowTos;
	}

	public void setShowTos(boolean isShowTos) {
		this.isShowTos = isShowTos;
		FMSPreferences.setPreferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, "showTos", isShowTos);
	}

	public String getProfileName() {
		String catalogUrl = ConfigFactory.getInstance(mContext).getCatalogUrl();
		return catalogUrl.substring(catalogUrl.indexOf("/catalog/"));
	}

	public String getUpdaterHost() {
		return ConfigFactory.getInstance(mContext).getUpdaterUrl();
	}
	public boolean isSLSConnection() {
		// True only when the updater URL captured at initialization uses the https scheme.
		return updateUrl.startsWith("https://");
	}
	
	public String getNetUpdateVersion() {
		return mContext.getResources().getString(R.string.NETUPDATE_VERSION);
	}

	public void setFirstLoad(boolean isFirstLoad) {
		applicationFirstLoad = isFirstLoad;
		FMSPreferences.setPreferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, kFirstLoad, isFirstLoad);
	}

	public boolean getUpdaterFirstSend() {
		// The key is scoped per subscription id; this getter reads the preference and caches it,
		// while isUpdaterFirstSend returns the cached field without reading.
		updaterFirstSend = FMSPreferences.preferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, FMSDevice.getSubscriptionId() + "_updaterFirstSend");
		return updaterFirstSend;
	}

	public void setUpdaterFirstSend(boolean updaterFirstSend) {
		this.updaterFirstSend = updaterFirstSend;
		FMSPreferences.setPreferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, FMSDevice.getSubscriptionId() + "_updaterFirstSend", updaterFirstSend);
	}

	public boolean isAllowAccountInSystem() {
		return allowAccountInSystem;
	}

	public InputStream getInputStramOfTermOfService() throws IOException {
		// Detect device locale and prefer localized tos.html if present in assets
		String termsSubdir = "";
		// Needs BaseTargetFactory's localeManager to be initialized. Any French locale whose
		// files/fr asset folder is non-empty opens files/fr/tos.html; every other case opens
		// files/tos.html.
		String deviceLocale = BaseTargetFactory.getInstance().localeManager.getLocale().getLanguage();
		if (deviceLocale.startsWith("fr") && mContext.getAssets().list("files/fr").length > 0) termsSubdir = "/fr";
		return mContext.getAssets().open("files" + termsSubdir + "/tos.html");
	}
	
	public boolean isAllowSoftwareActivation() {
		return allowSoftwareActivation;
	}
	
	public void isEvalibleInterNetConnection(final Handler internetCheckHandler) {
		
		// The check runs on a new thread, and the handler receives one message: arg1 1 when a
		// network is connected or connecting, or arg1 -1 with the connection error text in obj.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message message = new Message();
				message.arg1 = 1;
				boolean exit = true;
				if (mContext != null) {
					final ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
					if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
						exit = false;
						if (internetCheckHandler != null) internetCheckHandler.sendMessage(message);
					}
				}
				if (exit) {
					message.arg1 = -1;
					message.obj = mContext.getString(R.string.error_connection);
					if (internetCheckHandler != null) internetCheckHandler.sendMessage(message);
				}
			}
		}).start();
	}

	public boolean isWhatNewExist() {
		try {
			// Lists only the top level of the files asset folder; any exception, or the file being
			// absent, gives false.
			String[] filesInFilesFolder = mContext.getAssets().list("files");
			for (String fileName : filesInFilesFolder) {
				if (fileName.equals("whatsnew.html")) return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public InputStream getInputStramOfWhatNew() throws IOException {
		// Detect device locale and prefer localized whatsnew.html if present in assets
		String termsSubdir = "";
		String deviceLocale = BaseTargetFactory.getInstance().localeManager.getLocale().getLanguage();
		if (deviceLocale.startsWith("fr") && mContext.getAssets().list("files/fr").length > 0) termsSubdir = "/fr";
		return mContext.getAssets().open("files" + termsSubdir + "/whatsnew.html");
	}
	
	public boolean isNeedToBootUpdateActivity(long lastFetchDate) {
		// The update activity is needed on first load or when nothing was ever fetched
		// (lastFetchDate 0), and only when the update tab is not shown.
		return (isApplicationFirstLoad() || lastFetchDate == 0) && !ConfigFactory.getInstance(mContext).isShowUpdateTab();
	}

}
