package com.zalnolin.mobl.netUpdate;

import android.content.Context;

/**
 * What the next update run is about: the context it runs in and the component to update (null
 * for all of them).
 */
public class UpdateProfile {
	private static UpdateProfile sharedUpdateProfile;
	public final Context context;
	public final String componentId;

	public UpdateProfile(Context context, String componentId) {
		this.context = context.getApplicationContext();
		this.componentId = componentId;
	}

	public static synchronized void setSharedUpdateProfile(UpdateProfile profile) {
		sharedUpdateProfile = profile;
	}

	public static synchronized UpdateProfile getSharedUpdateProfile() {
		return sharedUpdateProfile;
	}
}
