/*
 * Prints the attachment as a bitmap, scaled to fit the page, under the document's title.
 */
package pelsaTra.vReader.share;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.print.PrintHelper;

import pelsaTra.iface.vReader.VR2Document;

/**
 * Prints an image document's picture, fitted to the page.
 */
public class ImagePrintTask extends PrintTask {

	public ImagePrintTask(VR2Document document) {
		super(document);
	}

	@Override
	protected void executeTask(Context activity) {
		// Printing goes ahead only when validateInternetConnection returns true.
		if (validateInternetConnection(activity)) {
			PrintHelper printHelper = new PrintHelper(activity);
			printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
			// The attachment file is decoded into a bitmap here and handed straight to the print
			// helper.
			printHelper.printBitmap(name, BitmapFactory.decodeFile(attachment.getPath()));
		}
	}
}
