package pelsaTra.vReader.share;

import android.content.Context;

import java.io.File;

import pelsaTra.iface.vReader.VR2Document;

/**
 * One way of sharing a document (print or email), with the file it hands on.
 */
public abstract class ShareTask {
	public VR2Document document;
	public File attachment;
	public String name;

	public ShareTask(VR2Document document) {
		this.document = document;
		this.name = document.title();
	}

	public void execute(Context activity) {
		executeTask(activity);
	}

	protected abstract void executeTask(Context activity);
}
