package com.zalnolin.mobl.pdf;

import org.zalvatec.component.weblist.activity.PdfViewActivity;

/**
 * The app's PDF reader for links outside the List of Links. It is the List of Links' PDF viewer,
 * started with the same "url" and "title" extras.
 */
public class JReaderSimpleListActivity extends PdfViewActivity {
}
