/*
 * Streams one file of a package from its URL into a path under a bundle folder, adding each
 * chunk's length to processed so that Progress() rises as it goes. The caller calls download, then
 * setInstalling, then setFinished, which moves the state from Downloading to Installing to
 * Finished. After each chunk the listener decides whether to go on.
 */
package com.zalnolin.mobl.netUpdate.ActionItems;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file of a package to its path inside the package's bundle folder.
 */
public class DownloadAction extends ActionItem {
	public interface ProgressListener {
		/** Called after each chunk; returns false to stop the download. */
		boolean downloadProgressed(DownloadAction action);
	}

	private final URL file;
	private final String path;

	public DownloadAction(String packageName, String displayName, URL file, String path, long size, String iconUrl) {
		this.packageName = packageName;
		this.displayName = displayName;
		this.file = file;
		this.path = path;
		this.size = size;
		this.iconUrl = iconUrl;
	}

	public URL getFile() {
		return file;
	}

	/** Writes the file under bundleFolder; returns false when the listener stopped it. */
	public boolean download(File bundleFolder, ProgressListener listener) throws IOException {
		state = ActionItemState.ActionItemStateDownloading;
		processed = 0;
		// Canonicalising resolves ".." and symlinks first. The path must then start with the
		// folder's own canonical path plus a separator, so "../x" or the folder itself is refused,
		// and a sibling such as "bundleX" cannot match "bundle".
		File target = new File(bundleFolder, path).getCanonicalFile();
		if (!target.getPath().startsWith(bundleFolder.getCanonicalPath() + File.separator)) {
			throw new IOException("Path outside bundle folder: " + path);
		}
		// If mkdirs fails, the FileOutputStream below throws FileNotFoundException, so the
		// download stops with an IOException.
		target.getParentFile().mkdirs();
		HttpURLConnection connection = (HttpURLConnection) file.openConnection();
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
				processed += n;
				// Returning here still closes both streams and disconnects; the bytes written so
				// far stay in the target file.
				if (!listener.downloadProgressed(this)) return false;
			}
		} finally {
			connection.disconnect();
		}
		return true;
	}

	public void setInstalling() {
		state = ActionItemState.ActionItemStateInstalling;
	}

	public void setFinished() {
		// Sets processed to size so that Progress() reads exactly 1 whenever size is above zero.
		processed = size;
		state = ActionItemState.ActionItemStateFinished;
	}
}
