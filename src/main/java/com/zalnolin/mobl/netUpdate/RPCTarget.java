package com.zalnolin.mobl.netUpdate;

/**
 * Runs one remote procedure the update server asks for and returns its result code.
 */
public interface RPCTarget {
	int performRPC(int actionCode, byte[] data, byte[] resultData, Object extra);
}
