package com.zalnolin.fmslib.xml.plist.domain;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plist dictionary. Lookups take a key path whose parts, split on "/", name nested dictionaries,
 * e.g. "services/killswitch".
 */
public class Dict implements PListObject {

	private final Map<java.lang.String, PListObject> configMap = new LinkedHashMap<java.lang.String, PListObject>();

	public PListObjectType getType() {
		return PListObjectType.DICT;
	}

	public void putConfig(java.lang.String key, PListObject value) {
		configMap.put(key, value);
	}

	/** The object at the key path, or null when a part of it is missing or not a dictionary. */
	public PListObject getConfigurationObject(java.lang.String path) {
		PListObject current = this;
		for (java.lang.String key : path.split("/")) {
			if (!(current instanceof Dict)) {
				return null;
			}
			current = ((Dict) current).configMap.get(key);
		}
		return current;
	}

	/** The string at the key path, or null when there is none. */
	public String getConfiguration(java.lang.String path) {
		PListObject object = getConfigurationObject(path);
		return object instanceof String ? (String) object : null;
	}
}
