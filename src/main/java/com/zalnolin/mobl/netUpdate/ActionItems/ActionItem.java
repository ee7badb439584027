package com.zalnolin.mobl.netUpdate.ActionItems;

/**
 * One step of an update that works on a file of a package (a component bundle), with its size
 * and the bytes done so far.
 */
public abstract class ActionItem {
	public enum ActionItemState {
		ActionItemStateUnknown,
		ActionItemStateDownloading,
		ActionItemStateInstalling,
		ActionItemStateFinished
	}

	public String packageName;
	public String iconUrl;
	public long size;
	public long processed;
	protected String displayName;
	protected volatile ActionItemState state = ActionItemState.ActionItemStateUnknown;

	public String getDisplayName() {
		return displayName;
	}

	public ActionItemState getState() {
		return state;
	}

	/** Done part, 0 to 1. */
	public float Progress() {
		return size > 0 ? (float) processed / size : 0;
	}
}
