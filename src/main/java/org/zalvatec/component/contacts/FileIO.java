/*
 * Reads a whole UTF-8 stream into a JSONObject, returning null instead of throwing when reading or
 * parsing fails.
 */
package org.zalvatec.component.contacts;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class FileIO {
	public static JSONObject fileToJson(InputStream str, Context context) {
		JSONObject obj = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(str, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// readLine strips line endings, so one newline is added back per line.
				sb.append(line + "\n");
			}
			str.close();
			String json = sb.toString();
			obj = new JSONObject(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
}
