package com.zalnolin.mobl;

import android.net.Uri;

import com.zalnolin.fmslib.xml.plist.PListFile;
import com.zalnolin.fmslib.xml.plist.domain.Dict;
import com.zalnolin.fmslib.xml.plist.domain.Integer;
import com.zalnolin.fmslib.xml.plist.domain.PListObject;
import com.zalnolin.fmslib.xml.plist.domain.True;

import java.io.InputStream;

/**
 * A component bundle: a folder holding an Info.plist (and the component's files) at bundleURL.
 */
public class MOBLBundle {

	private final Uri bundleURL;
	private final Dict infoDictionary;

	private MOBLBundle(Uri bundleURL, Dict infoDictionary) {
		this.bundleURL = bundleURL;
		this.infoDictionary = infoDictionary;
	}

	/**
	 * Null when the folder has no readable Info.plist or the Info.plist has no PDAV-UniqueID.
	 */
	public static MOBLBundle bundleWithURLForProduct(Uri url, String product) {
		try (InputStream inputStream = MOBL.inputStreamForURL(Uri.withAppendedPath(url, "Info.plist"))) {
			Dict dict = (Dict) PListFile.PList(inputStream).getRootElement();
			MOBLBundle bundle = new MOBLBundle(url, dict);
			return bundle.stringForInfoDictionaryKey(MOBLComponent.kUniqueID) != null ? bundle : null;
		} catch (Exception e) {
			return null;
		}
	}

	public Uri bundleURL() {
		return bundleURL;
	}

	public Uri infoPlistURL() {
		return Uri.withAppendedPath(bundleURL, "Info.plist");
	}

	public PListObject objectForInfoDictionaryKey(String key) {
		return infoDictionary.getConfigurationObject(key);
	}

	/** Null when absent or not a string. */
	public String stringForInfoDictionaryKey(String key) {
		com.zalnolin.fmslib.xml.plist.domain.String value = infoDictionary.getConfiguration(key);
		return value != null ? value.getValue() : null;
	}

	/** 0 when absent or not an integer. */
	public int integerForInfoDictionaryKey(String key) {
		PListObject value = objectForInfoDictionaryKey(key);
		return value instanceof Integer ? ((Integer) value).getValue() : 0;
	}

	/** True only for a &lt;true/&gt; value. */
	public boolean booleanForInfoDictionaryKey(String key) {
		return objectForInfoDictionaryKey(key) instanceof True;
	}
}
