package com.zalnolin.mobl.utils;

import android.content.Context;

import java.io.File;

/**
 * The app's storage folders, named after the brand.
 */
public class StorageFactory {

	private final File baseAppsCacheFolder;

	public StorageFactory(Context context, String brandName) {
		baseAppsCacheFolder = new File(context.getCacheDir(), brandName);
		baseAppsCacheFolder.mkdirs();
	}

	public File getBaseAppsCacheFolder() {
		return baseAppsCacheFolder;
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static void deleteFiles(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFiles(child);
			}
		}
		file.delete();
	}
}
