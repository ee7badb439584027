package com.zalnolin.mobl.utils;

import android.content.Context;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.mobl.catalog.AccountClass;
import com.zalnolin.mobl.target.config.ConfigFactory;

import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the catalog service's requests: the product list (the catalog setting itself) and the
 * two calls that take a deleted component off the account, "identifiers" and "disable" next to
 * it. The two calls POST JSON with the device id and the account token.
 */
public class OkhttpNetProccess {
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	private final Context context;

	private OkhttpNetProccess(Context context) {
		this.context = context;
	}

	public static OkhttpNetProccess getInstance(Context context) {
		return new OkhttpNetProccess(context);
	}

	public URL getProductsUrl() {
		try {
			return new URL(ConfigFactory.getInstance(context).getCatalogUrl());
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Asks the server id of the component; the answer is {"success":"1","ids":{"id":...}}. */
	public Request PostIdentifiers(String componentIdentifier) {
		return post("identifiers", "identifier", componentIdentifier);
	}

	/** Disables the component with that server id on the account; the answer is {"success":"1"}. */
	public Request disableComponentWithIdentifier(String serverId) {
		return post("disable", "id", serverId);
	}

	private Request post(String call, String key, String value) {
		Map<String, String> body = new HashMap<String, String>();
		body.put(key, value);
		body.put("device-id", FMSDevice.getSubscriptionId());
		body.put("token", AccountClass.getInstance(context).getAuthen_token());
		try {
			return new Request.Builder().url(new URL(getProductsUrl(), call))
					.post(RequestBody.create(JSON, new JSONObject(body).toString())).build();
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}
}
