package com.zalnolin.mobl.netUpdate;

/**
 * Holds the delegate that turns the server's RPC targets into handlers on this device.
 */
public class UpdateEnvironment {
	private static final UpdateEnvironment sharedUpdateEnvironment = new UpdateEnvironment();
	public volatile UpdateEnvironmentDelegate delegate;

	public static UpdateEnvironment getSharedUpdateEnvironment() {
		return sharedUpdateEnvironment;
	}
}
