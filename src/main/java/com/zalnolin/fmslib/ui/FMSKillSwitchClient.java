package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.Log;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.net.ResponseListener;
import com.zalnolin.fmslib.xml.plist.PListFile;
import com.zalnolin.fmslib.xml.plist.domain.Dict;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * Asks the kill-switch service whether an app or component version may run.
 *
 * The service's URL is config.plist services/killswitch. query(key) POSTs a JSON object
 *   {"key": key, "id": app or component id, "version": its version, "bundleId": bundle id or null}
 * and the service replies with a JSON object
 *   {"action": "ok" | "alert" | "abort" | "kill", "title": "...", "message": "..."}
 * (title and message are the alert's text, needed for every action but ok).
 * The completion is always called, on a worker thread: result() with the verdict, or error()
 * when there is no service URL, the request fails or the reply can't be read.
 */
public class FMSKillSwitchClient {

	public enum Errors { noService, requestFailed, badReply }

	private final String id;
	private final String version;
	private final String bundleId;
	private final Object userData;

	public FMSKillSwitchClient(Context context, String appId, String version, Object userData) {
		this(context, appId, version, null, userData);
	}

	public FMSKillSwitchClient(Context context, String id, String version, String bundleId, Object userData) {
		this.id = id;
		this.version = version;
		this.bundleId = bundleId;
		this.userData = userData;
	}

	public void query(String key, final FMSKillSwitchCompletion completion) {
		String url = serviceUrl();
		if (url == null) {
			new Thread(new Runnable() {
				public void run() {
					completion.error(userData, Errors.noService);
				}
			}).start();
			return;
		}
		JSONObject body = new JSONObject();
		try {
			body.put("key", key);
			body.put("id", id);
			body.put("version", version);
			body.put("bundleId", bundleId);
		} catch (JSONException e) {
			// Keys are never null.
		}
		Request request = new Request.Builder().url(url)
				.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()))
				.build();
		new OkhttpClientServerFactory().sendRequest(request, new ResponseListener() {
			public void onResponseReceivedSuccess(InputStream inputStream) {
				FMSKillSwitchResponse response;
				try {
					response = new FMSKillSwitchResponse(new JSONObject(OkhttpClientServerFactory.getJsonFromInputStream(inputStream)));
				} catch (Exception e) {
					Log.e(FMSApplication.APP_LOG_TAG, "kill switch reply", e);
					completion.error(userData, Errors.badReply);
					return;
				}
				completion.result(userData, response);
			}

			public void onResponseReceivedError(String message) {
				Log.e(FMSApplication.APP_LOG_TAG, "kill switch: " + message);
				completion.error(userData, Errors.requestFailed);
			}
		});
	}

	private static String serviceUrl() {
		try (InputStream in = FMSApplication.appContext().getAssets().open("files/config.plist")) {
			com.zalnolin.fmslib.xml.plist.domain.String url =
					((Dict) PListFile.PList(in).getRootElement()).getConfiguration("services/killswitch");
			return url != null ? url.getValue() : null;
		} catch (Exception e) {
			return null;
		}
	}
}
