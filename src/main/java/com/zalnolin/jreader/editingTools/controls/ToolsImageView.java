package com.zalnolin.jreader.editingTools.controls;

import android.content.Context;
import android.widget.ImageView;

/** The image button of an editing tool, such as the drawing surface's delete popup. */
public class ToolsImageView extends ImageView {

	public ToolsImageView(Context context) {
		super(context);
	}
}
