package testhost;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Host part for the tests that make PDFs: Robolectric has no native PDF writer, so PdfDocument's
 * native side stands in here. It counts the finished pages and writes a PDF holding the page tree
 * (one page object a finished page, no drawn contents), so that a test can count the pages written.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private int pages;

    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        // the page's canvas takes over the native canvas of a fresh one
        return ReflectionHelpers.callInstanceMethod(new Canvas(), "getNativeCanvasWrapper");
    }

    @Implementation
    protected void nativeFinishPage(long document) {
        pages++;
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Kids [");
        for (int i = 0; i < pages; i++) {
            pdf.append(i + 3).append(" 0 R ");
        }
        pdf.append("] /Count ").append(pages).append(" >> endobj\n");
        for (int i = 0; i < pages; i++) {
            pdf.append(i + 3).append(" 0 obj << /Type /Page /Parent 2 0 R >> endobj\n");
        }
        out.write(pdf.append("trailer << /Root 1 0 R >>\n%%EOF\n").toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    @Implementation
    protected void nativeClose(long document) {
    }
}
