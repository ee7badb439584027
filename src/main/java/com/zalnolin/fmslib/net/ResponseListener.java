package com.zalnolin.fmslib.net;

import java.io.InputStream;

/** The outcome of OkhttpClientServerFactory.sendRequest, told on a worker thread. */
public interface ResponseListener {
	void onResponseReceivedSuccess(InputStream inputStream);

	void onResponseReceivedError(String message);
}
