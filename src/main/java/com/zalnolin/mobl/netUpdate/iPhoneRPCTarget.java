package com.zalnolin.mobl.netUpdate;

/**
 * The target named by an rpc element's iphone-target child.
 */
public class iPhoneRPCTarget {
	private final String targetID;

	public iPhoneRPCTarget(String target) {
		targetID = target;
	}

	public String getTargetID() {
		return targetID;
	}
}
