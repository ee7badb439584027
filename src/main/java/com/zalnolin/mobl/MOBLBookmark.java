/*
 * Reads and rewrites a component's whole bookmark list at once. Saving loads the list, appends
 * this bookmark and writes it all back, and removal drops each entry that matches. Each load
 * builds new objects from the stored JSON and ties them to the component that the shared target
 * factory's manager finds for the identifier.
 */
package com.zalnolin.mobl;

import android.content.SharedPreferences;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.mobl.target.BaseTargetFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A bookmark in a component. The bookmarks of each component are kept as one JSON array in the
 * "MOBLBookmarks" preferences, under the component's identifier.
 */
public class MOBLBookmark {

	public static final int SORT_BY_DATE = 0;
	public static final int SORT_AZ = 1;

	private static final String kStore = "MOBLBookmarks";

	public String title;
	/**
	 * Stored as a JSON object, so after a load its values are whatever JSONObject.get returns for
	 * each key.
	 */
	public Map location;
	public Date dateAdded;
	public int numberOfOpens;
	public MOBLComponent component;

	public String title() {
		return title;
	}

	public void saveBookmarkToRealm() {
		// The order in which entries are stored does not matter, because every read sorts them
		// again.
		ArrayList<MOBLBookmark> bookmarks = getBookmarksForComponentId(component.identifier(), SORT_BY_DATE);
		bookmarks.add(this);
		store(component.identifier(), bookmarks);
	}

	public static void removeBookmarkFromRealm(MOBLBookmark bookmark) {
		String componentId = bookmark.component.identifier();
		ArrayList<MOBLBookmark> bookmarks = getBookmarksForComponentId(componentId, SORT_BY_DATE);
		for (Iterator<MOBLBookmark> i = bookmarks.iterator(); i.hasNext(); ) {
			MOBLBookmark b = i.next();
			// Matching is by value, not identity, because each load makes new objects. Every
			// stored entry with the same date and location is removed.
			if (b.dateAdded.equals(bookmark.dateAdded) && b.location.equals(bookmark.location)) {
				i.remove();
			}
		}
		store(componentId, bookmarks);
	}

	/**
	 * Oldest first (SORT_BY_DATE) or by title (SORT_AZ).
	 */
	public static ArrayList<MOBLBookmark> getBookmarksForComponentId(String componentId, int sort) {
		ArrayList<MOBLBookmark> bookmarks = new ArrayList<MOBLBookmark>();
		MOBLComponent component = BaseTargetFactory.getInstance().componentManager().componentWithIdentifier(componentId);
		try {
			// A component with no bookmarks yet reads as an empty array.
			JSONArray array = new JSONArray(preferences().getString(componentId, "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				MOBLBookmark bookmark = new MOBLBookmark();
				bookmark.title = item.optString("title");
				// dateAdded is kept as milliseconds since the epoch. A missing key throws and ends
				// the loop, which keeps the bookmarks read so far.
				bookmark.dateAdded = new Date(item.getLong("dateAdded"));
				bookmark.numberOfOpens = item.getInt("numberOfOpens");
				bookmark.component = component;
				HashMap<String, Object> location = new HashMap<String, Object>();
				JSONObject jsonLocation = item.getJSONObject("location");
				for (Iterator<String> keys = jsonLocation.keys(); keys.hasNext(); ) {
					String key = keys.next();
					location.put(key, jsonLocation.get(key));
				}
				bookmark.location = location;
				bookmarks.add(bookmark);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (sort == SORT_AZ) {
			// Ignoring case puts "apple" before "Banana". Titles come from optString, so a missing
			// title sorts as an empty string.
			Collections.sort(bookmarks, (a, b) -> a.title.compareToIgnoreCase(b.title));
		} else {
			Collections.sort(bookmarks, (a, b) -> a.dateAdded.compareTo(b.dateAdded));
		}
		return bookmarks;
	}

	private static void store(String componentId, ArrayList<MOBLBookmark> bookmarks) {
		JSONArray array = new JSONArray();
		try {
			for (MOBLBookmark bookmark : bookmarks) {
				JSONObject item = new JSONObject();
				item.put("title", bookmark.title);
				item.put("dateAdded", bookmark.dateAdded.getTime());
				item.put("numberOfOpens", bookmark.numberOfOpens);
				item.put("location", new JSONObject(bookmark.location));
				array.put(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// apply writes to disk in the background, while later reads in this process see the new
		// string at once. If an entry fails to convert, only the entries before it are written.
		preferences().edit().putString(componentId, array.toString()).apply();
	}

	private static SharedPreferences preferences() {
		return FMSApplication.appContext().getSharedPreferences(kStore, 0);
	}
}
