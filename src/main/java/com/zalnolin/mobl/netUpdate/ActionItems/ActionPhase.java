package com.zalnolin.mobl.netUpdate.ActionItems;

import com.zalnolin.mobl.catalog.DownloadItem;

import java.util.ArrayList;

/**
 * The actions of one update run as the server listed them, with the downloads grouped per
 * package.
 */
public class ActionPhase {
	private final ArrayList<Object> originalActions;
	private final ArrayList<DownloadItem> actionsDownload = new ArrayList<DownloadItem>();

	public ActionPhase(ArrayList<Object> originalActions) {
		this.originalActions = originalActions;
		for (Object action : originalActions) {
			if (action instanceof DownloadAction) {
				DownloadItem.addItembyPakageName(actionsDownload, (DownloadAction) action);
			}
		}
	}

	public ArrayList<Object> getOriginalActions() {
		return originalActions;
	}

	public ArrayList<DownloadItem> getActionsDownload() {
		return actionsDownload;
	}
}
