/*
 * Gives the reader view one item per page, whose item and id are both the page index. getView
 * renders that page through the shared PDFRenderManager at the parent's width, reusing a recycled
 * ImageView when one is passed in.
 */
package com.zalnolin.jreader.pdf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * One item per page of the document: an ImageView showing the page at the width of the screen.
 */
public class PDFPageAdapter extends BaseAdapter {
	private final Context context;
	private final PDFRenderManager core;

	public PDFPageAdapter(Context context, PDFRenderManager core) {
		this.context = context;
		this.core = core;
	}

	@Override
	public int getCount() {
		return core.countPages();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView pageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		pageView.setAdjustViewBounds(true);
		pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Before layout the parent is 0 wide, so the screen width stands in. A null bitmap from an
		// out-of-memory render clears the image.
		int width = parent != null && parent.getWidth() > 0 ? parent.getWidth()
				: context.getResources().getDisplayMetrics().widthPixels;
		pageView.setImageBitmap(core.renderPage(position, width));
		return pageView;
	}
}
