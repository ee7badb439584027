package com.zalnolin.mobl.netUpdate;

/**
 * Steps of the update flow that UpdateFactory walks through.
 */
public enum State {
	UPDATE_NOT_CALL,
	CONFIGURE_UPDATE,
	UPDATE_CALLING,
	UPDATE_GET_COUNT,
	UPDATE_INSTALLING_PREPARE,
	UPDATE_INSTALLING,
	UPDATE_CONTINUE,
	UPDATE_CUNSEL
}
