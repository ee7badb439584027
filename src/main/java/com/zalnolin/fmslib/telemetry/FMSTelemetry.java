package com.zalnolin.fmslib.telemetry;

import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Usage events. No telemetry service is named anywhere in the app, so the entries are kept in
 * memory (the latest MAX_ENTRIES) and written to the log; entries() reads them back.
 * An entry is a JSON object: "event", "time" (ms), "componentId" when given, and the properties.
 */
public class FMSTelemetry {

	private static final int MAX_ENTRIES = 500;
	private static final List<JSONObject> entries = new ArrayList<JSONObject>();

	public static void addEntry(String event, String componentId) {
		addEntry(event, componentId, (Map<String, String>) null);
	}

	public static void addEntry(String event, String key, String value) {
		JSONObject properties = new JSONObject();
		put(properties, key, value);
		addEntry(event, properties);
	}

	public static void addEntry(String event, String componentId, Map<String, String> properties) {
		JSONObject entry = properties != null ? new JSONObject(properties) : new JSONObject();
		put(entry, "componentId", componentId);
		addEntry(event, entry);
	}

	public static void addEntry(String event, Map<String, String> properties) {
		addEntry(event, new JSONObject(properties));
	}

	public static void addEntry(String event, JSONObject properties) {
		JSONObject entry;
		try {
			entry = new JSONObject(properties.toString());
		} catch (JSONException e) {
			entry = new JSONObject();
		}
		put(entry, "event", event);
		put(entry, "time", System.currentTimeMillis());
		synchronized (entries) {
			entries.add(entry);
			if (entries.size() > MAX_ENTRIES) {
				entries.remove(0);
			}
		}
		Log.i(FMSApplication.APP_LOG_TAG, "telemetry: " + entry);
	}

	/** The kept entries, oldest first. */
	public static List<JSONObject> entries() {
		synchronized (entries) {
			return new ArrayList<JSONObject>(entries);
		}
	}

	private static void put(JSONObject object, String key, Object value) {
		try {
			object.put(key, value);
		} catch (JSONException e) {
			// A null key is dropped.
		}
	}
}
