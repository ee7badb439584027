/*
 * Supplies the PDF and print pieces the app's share and print paths call, in a form the tests can
 * read back. ShadowPdfDocument hands out pages backed by TextCanvas, which draws into a bitmap as
 * usual and also records every text call as a PDF text operator at its mapped position and size.
 * writeTo assembles those runs into a small uncompressed PDF. ShadowPrintManager stores the last
 * job in static fields instead of printing, so a test can run the adapter's layout and write steps
 * itself.
 */
package org.zalvatec.component.indicateddeliveries;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of printing, which Robolectric lacks: PdfDocument's native PDF backend (here a
 * writer of the text drawn on each page, as PDF text at its place and size) and a print spooler
 * that keeps the last job handed to PrintManager.
 */
public final class PdfHost {

    private PdfHost() {
    }

    /** Draws into a bitmap like any canvas and keeps every text run with its page position. */
    static class TextCanvas extends Canvas {
        /**
         * One PDF text operator per draw call, in drawing order, later joined by lines into the
         * page's content stream.
         */
        final List<String> runs = new ArrayList<>();
        /**
         * Used to flip y, because canvas y grows downward and PDF y grows upward.
         */
        final int height;

        TextCanvas(int width, int height) {
            // A real bitmap keeps normal Canvas drawing working alongside the recording.
            super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
            this.height = height;
        }

        /**
         * Maps the point through the current matrix so translated layouts land at page
         * coordinates, then flips y: on a 792-high page, y 100 becomes 692. Parentheses and
         * backslashes are escaped for a PDF string, and characters above 255 become '?' to fit the
         * one-byte output.
         */
        private void record(CharSequence text, float x, float y, Paint paint) {
            float[] point = {x, y};
            getMatrix().mapPoints(point);
            StringBuilder escaped = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '(' || c == ')' || c == '\\') {
                    escaped.append('\\');
                }
                escaped.append(c < 256 ? c : '?');
            }
            // Locale.US keeps a dot as the decimal separator in the operator's numbers.
            runs.add(String.format(java.util.Locale.US, "BT /F1 %.1f Tf %.1f %.1f Td (%s) Tj ET",
                    paint.getTextSize(), point[0], height - point[1], escaped));
        }

        @Override
        public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
            // Every drawText and drawTextRun overload records its text and then delegates, so text
            // reaches the runs whichever overload the layout uses.
            record(new String(text, index, count), x, y, paint);
            super.drawText(text, index, count, x, y, paint);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            record(text, x, y, paint);
            super.drawText(text, x, y, paint);
        }

        @Override
        public void drawText(String text, int start, int end, float x, float y, Paint paint) {
            record(text.substring(start, end), x, y, paint);
            super.drawText(text, start, end, x, y, paint);
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            record(text.subSequence(start, end), x, y, paint);
            super.drawText(text, start, end, x, y, paint);
        }

        @Override
        public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount,
                float x, float y, boolean isRtl, Paint paint) {
            // Only the drawn range is recorded; the context range is passed on for shaping alone.
            record(new String(text, index, count), x, y, paint);
            super.drawTextRun(text, index, count, contextIndex, contextCount, x, y, isRtl, paint);
        }

        @Override
        public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd,
                float x, float y, boolean isRtl, Paint paint) {
            record(text.subSequence(start, end), x, y, paint);
            super.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint);
        }
    }

    /**
     * Pages live only in memory as TextCanvas objects until writeTo serializes them.
     */
    @Implements(PdfDocument.class)
    public static class ShadowPdfDocument {
        private final List<TextCanvas> pages = new ArrayList<>();
        /**
         * Kept parallel to pages: entry i holds the width and height of page i.
         */
        private final List<int[]> sizes = new ArrayList<>();

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) throws Exception {
            TextCanvas canvas = new TextCanvas(pageInfo.getPageWidth(), pageInfo.getPageHeight());
            pages.add(canvas);
            sizes.add(new int[]{pageInfo.getPageWidth(), pageInfo.getPageHeight()});
            // Page's constructor is not public, so it is called reflectively with the recording
            // canvas. The app's drawing on that page therefore lands in TextCanvas.
            Constructor<PdfDocument.Page> page =
                    PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
            page.setAccessible(true);
            return page.newInstance(canvas, pageInfo);
        }

        /**
         * Nothing native needs finishing or freeing, so finishPage and close do nothing, and the
         * recorded pages stay available to writeTo.
         */
        @Implementation
        protected void finishPage(PdfDocument.Page page) {
        }

        @Implementation
        protected void close() {
        }

        /** Catalog, page tree, one font, and per page a content stream of its text runs. */
        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            // Objects are numbered from 1: catalog 1, page tree 2, page i at 3 + 2i with its
            // content at 4 + 2i, and the font last at 3 + 2n. With one page, that is page 3,
            // content 4 and font 5.
            int n = pages.size();
            int font = 3 + 2 * n;
            List<String> objects = new ArrayList<>();
            objects.add("<< /Type /Catalog /Pages 2 0 R >>");
            StringBuilder kids = new StringBuilder();
            for (int i = 0; i < n; i++) {
                kids.append(3 + 2 * i).append(" 0 R ");
            }
            objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
            for (int i = 0; i < n; i++) {
                objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + sizes.get(i)[0] + " " + sizes.get(i)[1]
                        + "] /Resources << /Font << /F1 " + font + " 0 R >> >> /Contents " + (4 + 2 * i) + " 0 R >>");
                String content = String.join("\n", pages.get(i).runs);
                // The Length counts ISO-8859-1 bytes. These equal the character count because
                // record keeps every character below 256.
                objects.add("<< /Length " + content.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n"
                        + content + "\nendstream");
            }
            objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            pdf.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
            // The table starts with object 0's free entry. Each object's 10-digit offset is the
            // buffer size just before that object is written.
            StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
            for (int i = 0; i < objects.size(); i++) {
                xref.append(String.format("%010d 00000 n \n", pdf.size()));
                pdf.write(((i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            // startxref gives the byte offset where the xref table begins.
            int start = pdf.size();
            pdf.write((xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + start
                    + "\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
            pdf.writeTo(out);
        }
    }

    @Implements(PrintManager.class)
    public static class ShadowPrintManager {
        static String jobName;
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            // Keeps only the latest job; each call overwrites both fields. No PrintJob is created,
            // so callers get null.
            jobName = printJobName;
            adapter = documentAdapter;
            return null;
        }
    }
}
