package com.zalnolin.mobl.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the queue of photos waiting to be loaded for the app's lists; handing the loader out
 * (BaseTargetFactory.getImageLoader) clears the queue.
 */
public class ImageLoader {

	private final List<String> photoQueue = new ArrayList<String>();

	public ImageLoader(Context context) {
	}

	public synchronized void CleanPhotoQ() {
		photoQueue.clear();
	}
}
