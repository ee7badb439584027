/*
 * Names the events an update run may post through NUNotificationCenter; each constant's name() is
 * also the handler method name NUNotificationsBase looks up, so renaming a constant changes which
 * method receives it.
 */
package com.zalnolin.mobl.netUpdate.NUNotificationCenter;

/**
 * Events of an update run. Each name is also the name of the NUNotificationsBase method that
 * receives it.
 */
public enum Notifications {
	/**
	 * Eleven constants have a no-op method in NUNotificationsBase; the rest, such as
	 * NUNotificationUpdatesRequest, which Updater posts, reach only observers that declare a
	 * public method of that exact name themselves.
	 */
	NUNotificationUpdateError,
	NUNotificationHelloRequest,
	NUNotificationHelloStarting,
	NUNotificationHelloEnding,
	NUNotificationUpdatesRequest,
	NUNotificationUpdatesStarting,
	NUNotificationUpdatesCount,
	NUNotificationUpdatesEnding,
	NUNotificationSingleUpdateStarting,
	NUNotificationSingleUpdateEnding,
	NUNotificationActionPhaseStarting,
	NUNotificationActionItemStarting,
	NUNotificationActionItemProcessed,
	NUNotificationActionItemEndingRPC,
	NUNotificationDownloadActionStartingDownload,
	NUNotificationDownloadActionStartingInstall,
	NUNotificationDownloadActionCompliteInstall,
	NUNotificationDownloadItemProcessDownload,
	NUNotificationDownloadItemProcessInstall,
	NUNotificationInstallDownloadItemFinish,
	NUNotificationUpdateCancelled,
	NUNotificationGoodbyeRequest,
	NUNotificationGoodbyeStarting,
	NUNotificationGoodbyeEnding,
	NUNotificationNetupdateEnding
}
