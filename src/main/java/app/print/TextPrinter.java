/*
 * Prints a span of lines from a text viewer's list adapter through the Android print framework, as
 * monochrome A4 pages. printText checks the requested 1-based item range and hands the print
 * manager an adapter. onLayout converts margins and page size to pixels at the printer resolution
 * and measures every line on a background thread to count pages. onWrite repeats the same
 * measurement while drawing each line into a PDF page scaled to fit. Both phases share the content
 * size, layout context and attributes kept in the adapter, so onWrite depends on an earlier
 * onLayout.
 */
package app.print;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.viewer.text.LongText.TextListAdapter;

/**
 * Cooperative stop flag: cancel only clears running, so a run body stops only where it polls
 * isCancelled, here between list items.
 */
abstract class CancellableThread extends Thread {
    protected volatile boolean running = true;

    protected boolean isCancelled() {
        return !running;
    }

    public void cancel() {
        running = false;
    }
}

public class TextPrinter {

    /**
     * firstPage and lastPage count list items from 1, not printed pages. A lastPage of -1 means
     * through the last item.
     */
    public void printText(final Context context, String name, PrintAttributes.Margins margins, final ListView listView, final TextListAdapter listAdapter, int firstPage, int lastPage) {
        // Invalid ranges return without printing: a first of zero or less, a last of zero or below
        // -1, either bound beyond the item count, or a first greater than an explicit last. With
        // 10 items, 3 and -1 is accepted, but 11 and -1 is not.
        if (firstPage <= 0 || lastPage == 0 || !(lastPage >= -1) || firstPage > listAdapter.getCount() || lastPage > listAdapter.getCount() || (lastPage != -1 && firstPage > lastPage)) {
            return;
        }

        final String documentName = name;
        final PrintAttributes.Margins minMargins = margins;
        final int first = firstPage - 1;
        // The bounds become 0-based and inclusive, so 3 and -1 over 10 items give first 2 and last
        // 9.
        final int last = (lastPage == -1) ? (listAdapter.getCount() - 1) : (lastPage - 1);

        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        // These attributes are only the starting values passed to print; the ones used for layout
        // arrive in onLayout.
        PrintAttributes attributes = new PrintAttributes.Builder().setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).setMediaSize(PrintAttributes.MediaSize.ISO_A4).setMinMargins(minMargins).build();
        printManager.print(documentName, new PrintDocumentAdapter() {

            private Context layoutContext;
            private int contentWidth;
            private int contentHeight;
            private PrintDocumentInfo documentInfo;
            // The last attributes handled by onLayout. onWrite builds its PDF document from them.
            private PrintAttributes attributes;

            // Folds the page numbers, stored as values in index order, into ranges. Values 0, 1,
            // 2, 5 give [0-2] and [5-5]. This relies on ascending values, which holds because
            // onWrite appends page numbers as it starts each page.
            private PageRange[] toPageRanges(SparseIntArray pages) {
                List<PageRange> pageRanges = new ArrayList<PageRange>();

                int size = pages.size();
                for (int index = 0; index < size; ) {
                    int start = pages.valueAt(index);
                    int end = start;
                    index++;

                    // group consecutive page numbers into one range
                    while (index < size && (pages.valueAt(index) - end) <= 1) {
                        end = pages.valueAt(index++);
                    }
                    PageRange range = new PageRange(start, end);
                    pageRanges.add(range);
                }
                PageRange[] rangeArray = new PageRange[pageRanges.size()];
                pageRanges.toArray(rangeArray);
                return rangeArray;
            }

            // Inclusive at both ends, matching the start and end of a PageRange.
            private boolean containsPage(PageRange[] pageRanges, int page) {
                for (PageRange range : pageRanges) {
                    if (range.getStart() <= page && range.getEnd() >= page) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onLayout(PrintAttributes oldAttributes, final PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }

                try {
                    // Copies the caller's margins onto the new attributes through a reflected
                    // setter, so the geometry below uses them. If the lookup or the call fails,
                    // the error is only logged and the attributes keep the margins they arrived
                    // with.
                    PrintAttributes.Margins margins = new PrintAttributes.Margins(minMargins.getLeftMils(), minMargins.getTopMils(), minMargins.getRightMils(),
                            minMargins.getBottomMils());
                    Method setMinMargins = newAttributes.getClass().getMethod("setMinMargins", PrintAttributes.Margins.class);
                    if (setMinMargins != null) {
                        setMinMargins.invoke(newAttributes, margins);
                    }
                } catch (Throwable e) {
                    LogUtil.e(e);
                }

                // mils (1/1000 inch) are converted to pixels at the printer resolution
                int dpi = Math.max(newAttributes.getResolution().getHorizontalDpi(), newAttributes.getResolution().getVerticalDpi());
                // The larger of the two resolutions is used for both axes. At 300 dpi, a 500-mil
                // margin becomes 500 * 300 / 1000 = 150 pixels. An 8000-mil page width becomes
                // 2400 pixels, leaving 2100 for content.
                float dpiValue = dpi;
                int leftMargin = (int) (newAttributes.getMinMargins().getLeftMils() * dpiValue / 1000.0F);
                int rightMargin = (int) (newAttributes.getMinMargins().getRightMils() * dpiValue / 1000.0F);
                int widthMils = (int) (newAttributes.getMediaSize().getWidthMils() * dpiValue / 1000.0F);

                int newWidth = widthMils - leftMargin - rightMargin;
                // Pagination is redone only when the content width or height in pixels changes.
                // New attributes that produce the same sizes reuse the previous result.
                boolean changed = false;
                if (contentWidth != newWidth) {
                    contentWidth = newWidth;
                    changed = true;
                }
                int topMargin = (int) (newAttributes.getMinMargins().getTopMils() * dpiValue / 1000.0F);
                int bottomMargin = (int) (newAttributes.getMinMargins().getBottomMils() * dpiValue / 1000.0F);
                int heightMils = (int) (dpiValue * newAttributes.getMediaSize().getHeightMils() / 1000.0F);

                int newHeight = heightMils - topMargin - bottomMargin;
                if (contentHeight != newHeight) {
                    contentHeight = newHeight;
                    changed = true;
                }

                // A context with the printer's density makes item views inflate with dimensions
                // for that dpi. It is rebuilt only when the dpi differs and is given the light
                // Holo theme.
                if (layoutContext == null || layoutContext.getResources().getConfiguration().densityDpi != dpi) {
                    Configuration configuration = new Configuration();
                    configuration.densityDpi = dpi;
                    layoutContext = context.createConfigurationContext(configuration);
                    layoutContext.setTheme(android.R.style.Theme_Holo_Light);
                }
                if (!changed && documentInfo != null) {
                    // With unchanged geometry, the cached document info is reported with changed
                    // set to false. If no earlier layout has stored one, pagination runs below.
                    callback.onLayoutFinished(documentInfo, false);
                    return;
                }

                // Pagination runs on its own thread, because measuring every line of a long text
                // can take time.
                final CancellableThread thread = new CancellableThread() {
                    @Override
                    public void run() {
                        if (!running) {
                            return;
                        }
                        PrintDocumentInfo docInfo = null;
                        try {
                            long startTime = System.currentTimeMillis();
                            TextListAdapter adapterPrint = new TextListAdapter(layoutContext, listAdapter.getData());
                            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
                            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                            // Each item is measured at exactly the content width with unbounded
                            // height, so wrapped lines report their full height.
                            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY);
                            int currentContentHeight = 0;
                            int pageNo = 0;

                            LinearLayout ll = new LinearLayout(layoutContext);
                            ll.setOrientation(LinearLayout.VERTICAL);
                            for (int i = first; i <= last; i++) {
                                if (isCancelled())
                                    return;
                                View v = adapterPrint.getItemView(i, null, ll, false);
                                v.measure(widthMeasureSpec, heightMeasureSpec);
                                int height = v.getMeasuredHeight();

                                // Pages are filled greedily. With a content height of 1000 and
                                // three items of 400, the running totals are 400 and 800, then
                                // 1200 overflows, so the third item starts page 1 and the count
                                // becomes 2. An item taller than a page still takes exactly one
                                // page.
                                currentContentHeight += height;
                                if (i > first && currentContentHeight > contentHeight) {
                                    currentContentHeight = height;
                                    pageNo++;
                                }
                            }
                            LogUtil.d("PrintDocument", "consumeTime1= " + (System.currentTimeMillis() - startTime));
                            // pageNo is the 0-based index of the last page, hence the +1 for the
                            // count.
                            docInfo = new PrintDocumentInfo.Builder(documentName).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pageNo + 1).build();
                            callback.onLayoutFinished(docInfo, true);
                        } catch (Exception e) {
                            LogUtil.e(e);
                            // The failure is reported to the framework and the worker ends.
                            callback.onLayoutFailed(null);
                        } finally {
                            // Only a completed layout replaces the cached info, so a cancelled or
                            // failed pass leaves the previous one for the unchanged-geometry path.
                            if (docInfo != null)
                                documentInfo = docInfo;
                        }
                    }

                    @Override
                    public void cancel() {
                        super.cancel();
                        // The cancel is reported at once, while run stops at its next check
                        // between items.
                        callback.onLayoutCancelled();
                    }
                };
                thread.start();
                cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {

                    @Override
                    public void onCancel() {
                        thread.cancel();
                    }
                });
                this.attributes = newAttributes;
            }

            @Override
            public void onWrite(final PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    return;
                }
                // Keys are insertion indexes and values are page numbers, so toPageRanges reads
                // the written pages in the order they were started.
                final SparseIntArray writtenPages = new SparseIntArray();
                final PrintedPdfDocument pdfDocument = new PrintedPdfDocument(context, attributes);

                final CancellableThread thread = new CancellableThread() {

                    // Cancelling reports to the framework immediately; run stops at its next check
                    // between items and closes the document.
                    @Override
                    public void cancel() {
                        super.cancel();
                        callback.onWriteCancelled();
                    }

                    @Override
                    public void run() {
                        if (!running) {
                            pdfDocument.close();
                            return;
                        }
                        TextListAdapter adapterPrint = new TextListAdapter(layoutContext, listAdapter.getData());
                        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
                        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY);
                        int currentContentHeight = 0;

                        LinearLayout ll = new LinearLayout(layoutContext);
                        ll.setOrientation(LinearLayout.VERTICAL);

                        // Layout is measured in printer pixels, but the PDF page content rectangle
                        // uses its own units. Taking the smaller ratio scales both axes equally,
                        // so a full content area fits the page without distortion.
                        float scaleX = (float) pdfDocument.getPageContentRect().width() / contentWidth;
                        float scaleY = (float) pdfDocument.getPageContentRect().height() / contentHeight;
                        float scale = Math.min(scaleX, scaleY);
                        // Starting at -1 makes the first item open page 0.
                        int pageNo = -1;
                        Canvas pageCanvas = null;
                        PdfDocument.Page page = null;
                        long startTime = System.currentTimeMillis();
                        for (int i = first; i <= last; i++) {
                            if (isCancelled()) {
                                if (page != null) {
                                    pdfDocument.finishPage(page);
                                }
                                pdfDocument.close();
                                return;
                            }
                            View v = adapterPrint.getItemView(i, null, ll, true);
                            v.measure(widthMeasureSpec, heightMeasureSpec);
                            int height = v.getMeasuredHeight();

                            currentContentHeight += height;
                            // This pagination must match onLayout exactly so the page numbers
                            // agree with the count reported there. Items on pages that were not
                            // requested are still measured, so later page numbers stay correct.
                            if (pageNo < 0 || currentContentHeight > contentHeight) {
                                currentContentHeight = height;
                                pageNo++;

                                // The previous page is finished before the next one starts, since
                                // a PdfDocument holds only one open page at a time.
                                if (page != null) {
                                    pdfDocument.finishPage(page);
                                }
                                // Pages outside the requested ranges get no canvas, so their items
                                // are measured but not drawn.
                                if (containsPage(pages, pageNo)) {
                                    page = pdfDocument.startPage(pageNo);
                                    pageCanvas = page.getCanvas();
                                    pageCanvas.scale(scale, scale);
                                    writtenPages.append(writtenPages.size(), pageNo);
                                } else {
                                    page = null;
                                    pageCanvas = null;
                                }
                            }
                            if (pageCanvas != null) {
                                // Laying out before drawing gives the view its size. Translating
                                // by its height moves the origin so the next item is drawn
                                // directly below, inside the scaled canvas.
                                v.layout(0, 0, v.getMeasuredWidth(), height);
                                v.draw(pageCanvas);
                                pageCanvas.translate(0, v.getHeight());
                            }
                        }
                        LogUtil.d("PrintDocument", "consumeTime2= " + (System.currentTimeMillis() - startTime));
                        // The last open page is finished here, since the loop only finishes a page
                        // when the next one begins.
                        if (page != null) {
                            pdfDocument.finishPage(page);
                        }
                        try {
                            // The reported ranges are the pages actually started, which can be
                            // fewer than requested when the text ends earlier.
                            pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                            PageRange[] writtenPagesArray = toPageRanges(writtenPages);
                            callback.onWriteFinished(writtenPagesArray);
                        } catch (IOException e) {
                            callback.onWriteFailed(null);
                        } finally {
                            try {
                                // Closing in finally covers both success and write failure. An
                                // IllegalStateException from close is only logged.
                                pdfDocument.close();
                            } catch (IllegalStateException e) {
                                LogUtil.e(e);
                            }
                        }
                    }
                };
                thread.start();
                cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {

                    @Override
                    public void onCancel() {
                        thread.cancel();
                    }
                });
            }
        }, attributes);
    }
}
