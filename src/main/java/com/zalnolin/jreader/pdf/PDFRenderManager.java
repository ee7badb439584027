package com.zalnolin.jreader.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Opens one PDF file with the system's PdfRenderer and renders its pages to bitmaps, one page at
 * a time. The constructor throws when the file can't be read as a PDF.
 */
public class PDFRenderManager {

	public interface iCatchOutOfMemory {
		void catchOutOfMemoryException(int page);
	}

	private final ParcelFileDescriptor descriptor;
	private final PdfRenderer renderer;
	private final iCatchOutOfMemory outOfMemoryListener;

	public PDFRenderManager(String path, iCatchOutOfMemory outOfMemoryListener) throws IOException {
		this.outOfMemoryListener = outOfMemoryListener;
		descriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
		try {
			renderer = new PdfRenderer(descriptor);
		} catch (IOException | RuntimeException e) {
			descriptor.close();
			throw e;
		}
	}

	public synchronized int countPages() {
		return renderer.getPageCount();
	}

	/**
	 * The page scaled to the given width, on white; null when memory runs out.
	 */
	public synchronized Bitmap renderPage(int index, int width) {
		try (PdfRenderer.Page page = renderer.openPage(index)) {
			int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.WHITE);
			page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			return bitmap;
		} catch (OutOfMemoryError e) {
			outOfMemoryListener.catchOutOfMemoryException(index);
			return null;
		}
	}

	public synchronized void onDestroy() {
		renderer.close();
		try {
			descriptor.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
