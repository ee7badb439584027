package com.zalnolin.mobl.netUpdate.NUNotificationCenter;

import java.util.Map;

/**
 * Payload of one notification: the object it is about (an ActionItem, or null) and its named
 * values.
 */
public class NotificationParam {
	public Object obj;
	public Map<String, Object> userInfo;

	public NotificationParam(Object obj, Map<String, Object> userInfo) {
		this.obj = obj;
		this.userInfo = userInfo;
	}
}
