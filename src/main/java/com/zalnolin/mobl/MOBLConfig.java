/*
 * Reads a property-list configuration once, in the constructor, and answers typed lookups from its
 * root dictionary. If the file cannot be opened or parsed, dict stays null and every lookup
 * returns the caller's default. customizations() builds its object lazily from a class name stored
 * under "global/CustomizationClass".
 */
package com.zalnolin.mobl;

import android.net.Uri;

import com.zalnolin.fmslib.xml.plist.PListFile;
import com.zalnolin.fmslib.xml.plist.domain.Dict;
import com.zalnolin.fmslib.xml.plist.domain.PListObject;
import com.zalnolin.fmslib.xml.plist.domain.PListObjectType;
import com.zalnolin.fmslib.xml.plist.domain.True;

import java.io.InputStream;

public class MOBLConfig {
	private Dict dict;
	private MOBLCustomizations customizations;

	public MOBLConfig(Uri pathToConfig) {
	    InputStream is;
	    try {
			is = MOBL.inputStreamForURL(pathToConfig);
		} catch (Exception e) {
			return;
		}
		
		try {
			// The root must be a dictionary; any other root type throws here, is caught, and
			// leaves dict null.
			dict = (Dict) PListFile.PList(is).getRootElement();
	    } catch (Exception e) {
	    	return;
	    } finally {
	    	try {
	    		if (is!=null) {
	    			is.close();
	    		}
	    	} catch (Exception e) {}
	    }
	}

	public boolean booleanForKey(String key, boolean defaultValue) {
		boolean ret = defaultValue;
		
		if (dict!=null) {
			PListObject value = dict.getConfigurationObject(key);
			if (value!=null) {
				// A value stored under the key that is anything other than True yields false, not
				// defaultValue.
				ret = (value instanceof True);
			}
		}
		
		return ret;
	}

	public boolean booleanForKey(String key) {
		return booleanForKey(key, false);
	}

	public String stringForKey(String key, String defaultValue) {
		String ret = defaultValue;
		
		if (dict!=null) {
			PListObject value = dict.getConfigurationObject(key);
			// A value of any other type falls back to defaultValue, just as a missing key does.
			if ((value!=null) && (value.getType() == PListObjectType.STRING)) {
				ret = (String) dict.getConfiguration(key).getValue();
			}
		}
		
		return ret;
	}

	public String stringForKey(String key) {
		return stringForKey(key, null);
	}

	public MOBLCustomizations customizations() {
		if (customizations == null) {
			// With the empty default, a missing key skips reflection and returns null.
			String className = stringForKey("global/CustomizationClass", "");
			if (className.length() > 0) {
				try {
					@SuppressWarnings("unchecked")
					Class<MOBLCustomizations> customizationsClass = (Class<MOBLCustomizations>) Class.forName("com.zalnolin.mobl.customizations." + className);
					customizations = customizationsClass.newInstance();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		
		return customizations;
	}
	
}
