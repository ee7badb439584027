package com.zalnolin.mobl.netUpdate;

public interface UpdateEnvironmentDelegate {
	/** Returns the handler for the given target id, or null when this device has none. */
	RPCTarget newRPCTarget(String targetID);
}
