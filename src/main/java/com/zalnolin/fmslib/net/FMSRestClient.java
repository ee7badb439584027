package com.zalnolin.fmslib.net;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * OkhttpClientServerFactory for callers that read the whole Response themselves. The callback
 * always runs, on a worker thread: with the response whatever its status, or with null when the
 * request failed.
 */
public class FMSRestClient extends OkhttpClientServerFactory {

	public interface ResponseCallback {
		void onResponse(Response response);
	}

	public void sendRequest(Request request, final ResponseCallback callback) {
		enqueue(request, new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				callback.onResponse(null);
			}

			@Override
			public void onResponse(Response response) {
				callback.onResponse(response);
			}
		});
	}
}
