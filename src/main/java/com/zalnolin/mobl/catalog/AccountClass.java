package com.zalnolin.mobl.catalog;

import android.content.Context;

import com.zalnolin.fmslib.FMSPreferences;

/**
 * The signed-in account of the app. Its token is the member authorization token the sign-in
 * stores (key "ACOGMember/authorizationToken"); "" when nobody is signed in.
 */
public class AccountClass {
	private static final String kAuthorizationToken = "ACOGMember/authorizationToken";
	private static final AccountClass instance = new AccountClass();

	public static AccountClass getInstance(Context context) {
		return instance;
	}

	public String getAuthen_token() {
		return FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kAuthorizationToken);
	}
}
