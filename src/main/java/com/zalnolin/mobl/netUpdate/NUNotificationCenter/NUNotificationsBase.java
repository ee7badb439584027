/*
 * Dispatches a posted notification by reflection: receive looks up a public method named exactly
 * like the enum constant that takes one NotificationParam, and calls it on this observer. The
 * no-op methods give subclasses the names to override; a constant with no such method, here or in
 * a subclass, is dropped silently.
 */
package com.zalnolin.mobl.netUpdate.NUNotificationCenter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Observer of update notifications. A notification is handed to the public method named like its
 * Notifications constant; the methods here do nothing until a subclass overrides them.
 */
public abstract class NUNotificationsBase {

	void receive(Notifications name, NotificationParam param) {
		Method handler;
		try {
			// getMethod finds only public methods, inherited ones included, so a subclass handler
			// must be public with this exact parameter type, or it is never called.
			handler = getClass().getMethod(name.name(), NotificationParam.class);
		} catch (NoSuchMethodException e) {
			return;
		}
		try {
			handler.invoke(this, param);
		} catch (InvocationTargetException e) {
			// Unwraps the handler's exception so that the caller of post sees the handler's own
			// RuntimeException; checked exceptions and Errors arrive wrapped in a
			// RuntimeException.
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public void NUNotificationUpdateError(NotificationParam param) {}
	public void NUNotificationUpdatesCount(NotificationParam param) {}
	public void NUNotificationUpdatesEnding(NotificationParam param) {}
	public void NUNotificationActionPhaseStarting(NotificationParam param) {}
	public void NUNotificationActionItemStarting(NotificationParam param) {}
	public void NUNotificationActionItemEndingRPC(NotificationParam param) {}
	public void NUNotificationDownloadItemProcessDownload(NotificationParam param) {}
	public void NUNotificationDownloadItemProcessInstall(NotificationParam param) {}
	public void NUNotificationDownloadActionCompliteInstall(NotificationParam param) {}
	public void NUNotificationInstallDownloadItemFinish(NotificationParam param) {}
	public void NUNotificationNetupdateEnding(NotificationParam param) {}
}
