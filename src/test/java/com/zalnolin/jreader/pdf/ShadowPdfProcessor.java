/*
 * Host side of the PDF reader under Robolectric. Android's PdfRenderer hands a document to the
 * device's native PDF engine through PdfProcessor, which Robolectric doesn't have. This shadow
 * stands in for that engine: it reads the page objects and their MediaBox sizes from the file and
 * leaves the rendered pages blank, so the reader's page count and paging run while no page is
 * drawn.
 */
package com.zalnolin.jreader.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = PdfProcessor.class, isInAndroidSdk = false)
public class ShadowPdfProcessor {
    private static final Pattern PAGE = Pattern.compile(
            "/Type\\s*/Page(?![a-zA-Z])[^>]*?/MediaBox\\s*\\[\\s*[\\d.]+\\s+[\\d.]+\\s+([\\d.]+)\\s+([\\d.]+)");
    private final List<int[]> pages = new ArrayList<>();

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        String text;
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        Matcher m = PAGE.matcher(text);
        while (m.find()) {
            pages.add(new int[] {(int) Float.parseFloat(m.group(1)), (int) Float.parseFloat(m.group(2))});
        }
        if (!text.startsWith("%PDF") || pages.isEmpty()) {
            throw new IOException("Not a PDF document");
        }
    }

    @Implementation
    protected int getNumPages() {
        return pages.size();
    }

    @Implementation
    protected int getPageWidth(int page) {
        return pages.get(page)[0];
    }

    @Implementation
    protected int getPageHeight(int page) {
        return pages.get(page)[1];
    }

    @Implementation
    protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean forPrinting) {
    }

    @Implementation
    protected void retainPage(int page) {
    }

    @Implementation
    protected void releasePage(int page) {
    }

    @Implementation
    protected void ensurePdfDestroyed() {
    }
}
