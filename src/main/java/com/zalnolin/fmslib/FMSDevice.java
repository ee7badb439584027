package com.zalnolin.fmslib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.UUID;

/**
 * Device helpers: unit conversion, the soft keyboard and a stable id for this installation.
 */
public class FMSDevice {

	private static final String kSubscriptionId = "subscriptionId";

	public static int dpToPx(Context context, float dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}

	public static void hideVirtualKeyboard(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/** A random id made on first use and kept in the fmslib preference file. */
	public static synchronized String getSubscriptionId() {
		SharedPreferences prefs = FMSApplication.appContext().getSharedPreferences("fmslib", Context.MODE_PRIVATE);
		String id = prefs.getString(kSubscriptionId, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(kSubscriptionId, id).apply();
		}
		return id;
	}
}
