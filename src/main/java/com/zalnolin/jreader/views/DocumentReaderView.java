package com.zalnolin.jreader.views;

import android.content.Context;

/**
 * The reader view for a whole document, one page per adapter item.
 */
public class DocumentReaderView extends ReaderView {

	public DocumentReaderView(Context context) {
		super(context);
	}
}
