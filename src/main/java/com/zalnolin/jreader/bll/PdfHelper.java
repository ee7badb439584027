/*
 * Sends an existing PDF file to the Android print service through a PrintDocumentAdapter. The
 * framework calls onLayout, which describes the document, and then onWrite, which copies the
 * file's bytes unchanged to the destination descriptor in 8 KB chunks. Both methods check the
 * cancellation signal and report a cancelled, finished or failed result to the framework's
 * callback.
 */
package com.zalnolin.jreader.bll;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prints an existing PDF file through the Android print framework.
 */
public class PdfHelper {

	private final Context context;

	public PdfHelper(Context context) {
		this.context = context;
	}

	/**
	 * Starts a print job whose document is the PDF at pdfPath, copied as it is to the printer.
	 */
	public void createWebPrintJobWithPrintFramework(final String pdfPath) {
		final File file = new File(pdfPath);
		final String jobName = file.getName();
		PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
		printManager.print(jobName, new PrintDocumentAdapter() {
			@Override
			public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
					CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
				if (cancellationSignal.isCanceled()) {
					callback.onLayoutCancelled();
					return;
				}
				PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName)
						.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
						.build();
				// Passing true tells the framework the content changed, so it asks for a write; no
				// page count is set, so it stays unknown.
				callback.onLayoutFinished(info, true);
			}

			@Override
			public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
					CancellationSignal cancellationSignal, WriteResultCallback callback) {
				InputStream in = null;
				OutputStream out = null;
				try {
					in = new FileInputStream(file);
					out = new FileOutputStream(destination.getFileDescriptor());
					byte[] buffer = new byte[8192];
					int n;
					// Cancellation is checked after each read, so a cancelled job stops at most
					// one chunk late, and a partial copy is reported as cancelled rather than
					// finished.
					while ((n = in.read(buffer)) != -1 && !cancellationSignal.isCanceled()) {
						out.write(buffer, 0, n);
					}
					if (cancellationSignal.isCanceled()) {
						callback.onWriteCancelled();
					} else {
						// ALL_PAGES is reported because the whole file is copied, whatever pages
						// were requested.
						callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
					}
				} catch (Exception e) {
					callback.onWriteFailed(e.getMessage());
				} finally {
					// Close errors are ignored because the callback has already been given the
					// outcome.
					try {
						if (in != null) in.close();
						if (out != null) out.close();
					} catch (Exception e) {
						// ignored
					}
				}
			}
		}, null);
	}
}
