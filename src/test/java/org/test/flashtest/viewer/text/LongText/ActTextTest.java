/*
 * Drives the long-text viewer through Robolectric on files of numbered CRLF lines: open waits
 * until the activity's splitFinished flag is set, then tests check the chunk files under splitDir,
 * go-to-line through the popup menu and input dialog, position restore through the history dialog,
 * and printing a line range. Two shadows replace the platform here: one keeps the adapter the app
 * hands to PrintManager.print, the other records each PDF page as the text drawn on it, so the
 * printed output can be compared as a string. Tests must call open before any list check, and
 * shownRow idles the main looper so the list has laid out before it is read.
 */
package org.test.flashtest.viewer.text.LongText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.dalvero.zipperplus7.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.test.flashtest.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Both shadows apply to every test in the class, so a print call from the app reaches
 * CapturingPrintManager and any PdfDocument it builds records text instead of rendering.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ActTextTest.CapturingPrintManager.class, ActTextTest.TextPdfDocument.class})
public class ActTextTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Stands for the system print spooler: keeps what the app hands to PrintManager.print. */
    @Implements(PrintManager.class)
    public static class CapturingPrintManager {
        /**
         * Static so the test can read what the app passed; the values outlive a single test, which
         * is why the print test resets adapter before checking that nothing was printed.
         */
        static String jobName;
        static PrintDocumentAdapter adapter;

        /**
         * Returns null in place of a job, so nothing is spooled; the test drives the kept adapter
         * itself.
         */
        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobName = printJobName;
            adapter = documentAdapter;
            return null;
        }
    }

    /** Robolectric has no PDF renderer: each page is written out as the text drawn on it. */
    @Implements(PdfDocument.class)
    public static class TextPdfDocument {
        /**
         * Holds the output of every finished page: a "page N" header followed by each drawn string
         * on its own line.
         */
        private final StringBuilder document = new StringBuilder();
        /**
         * Collects the strings drawn on the current page until finishPage moves them into
         * document.
         */
        private final List<String> drawn = new ArrayList<>();

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
            // The canvas still draws into a bitmap of the page size, but each text overload
            // overridden below records the exact substring it is asked to draw, so text reaches
            // drawn whichever overload the app's layout calls.
            Canvas canvas = new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                    drawn.add(text.subSequence(start, end).toString());
                }

                @Override
                public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
                    drawn.add(new String(text, index, count));
                }

                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    drawn.add(text);
                }

                @Override
                public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
                    drawn.add(text.subSequence(start, end).toString());
                }

                @Override
                public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl, Paint paint) {
                    drawn.add(new String(text, index, count));
                }
            };
            // The header is written when the page starts, so a page's number precedes its lines,
            // as in "page 0" in the expected output.
            document.append("page ").append(info.getPageNumber()).append('\n');
            // The Page constructor is not public; reflection builds a real Page around the
            // recording canvas so the app draws onto it.
            Constructor<PdfDocument.Page> page = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
            page.setAccessible(true);
            return page.newInstance(canvas, info);
        }

        @Implementation
        protected void finishPage(PdfDocument.Page page) {
            // Flushes the page's strings in drawing order, then clears the list so the next page
            // starts empty.
            for (String text : drawn) {
                document.append(text).append('\n');
            }
            drawn.clear();
        }

        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            // The file written is UTF-8 text of every page, not a real PDF, so the test reads it
            // back as a string.
            out.write(document.toString().getBytes(StandardCharsets.UTF_8));
        }

        @Implementation
        protected void close() {
        }
    }

    private File writeLines(String name, int count) throws Exception {
        File file = tmp.newFile(name);
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (int i = 1; i <= count; i++) {
                out.write("line " + i + "\r\n");
            }
        }
        return file;
    }

    private ActivityController<ActText> open(Intent intent) throws Exception {
        // setup runs the lifecycle to the resumed state; the split runs in the background, so the
        // wait follows before the controller is handed back.
        ActivityController<ActText> controller = Robolectric.buildActivity(ActText.class, intent).setup();
        waitForSplit(controller.get());
        return controller;
    }

    private static void waitForSplit(ActText act) throws Exception {
        // Polls every 20 ms for at most 20 seconds; if the flag never sets, the assertion fails
        // rather than the test hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!act.splitFinished.get() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("split finished", act.splitFinished.get());
        // Work posted to the main thread when the split ends, such as filling the list, runs
        // during this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Lets the window lay the list out, as the next frame does. */
    private static void nextFrame() {
        // 100 ms of main-looper time lets queued layout passes run before rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The text and top of the row that shows line lineNo (1-based); fails when it is off screen. */
    private static String shownRow(ListView listView, int lineNo) {
        nextFrame();
        View row = listView.getChildAt(lineNo - 1 - listView.getFirstVisiblePosition());
        assertTrue("line " + lineNo + " shown, first is " + listView.getFirstVisiblePosition(), row != null);
        // Returning text and top pixel together lets one assertion check both which line is shown
        // and where.
        return ((TextView) row.findViewById(R.id.lineTv)).getText() + " @" + row.getTop();
    }

    private static void chooseMenu(ActText act, int itemId) {
        // Tapping the menu icon shows a PopupMenu; performIdentifierAction runs the chosen item's
        // handler as a tap on it would.
        act.findViewById(R.id.menuIcon).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(itemId, 0);
    }

    private static void answerInput(String text) {
        // Expects the newest dialog to be the viewer's input dialog with an inputEt field.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputEt)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the positive button posted, such as scrolling the list, before the
        // caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void longTextIsSplitIntoChunksAndGoToLineShowsIt() throws Exception {
        File file = writeLines("long.txt", 2500);
        ActText act = open(Util.getInternalTxtViewer(RuntimeEnvironment.getApplication(), file)).get();

        // The adapter holds one entry per line of the file, all 2500.
        assertEquals(2500, act.listAdapter.getCount());
        // Chunks hold 1000 lines each and are named 0, 1, 2: 2500 lines give 1000 + 1000 + 500.
        assertEquals(1000, Files.readAllLines(new File(act.splitDir, "0").toPath()).size());
        assertEquals(1000, Files.readAllLines(new File(act.splitDir, "1").toPath()).size());
        List<String> last = Files.readAllLines(new File(act.splitDir, "2").toPath());
        assertEquals(500, last.size());
        // The last chunk ends with the file's last line, with no empty line added after the final
        // CRLF.
        assertEquals("line 2500", last.get(499));

        chooseMenu(act, R.id.act_text_goto_line);
        answerInput("1800");
        assertEquals("line 1800 @50", shownRow(act.listView, 1800));
        assertEquals(1799, act.listView.getCheckedItemPosition());
        assertEquals("1800 / 2500", ((TextView) act.findViewById(R.id.lineInfoTv)).getText().toString());
    }

    /** Tool 20 of the start page opens the viewer with no text: its dialog lists the text read last. */
    @Test
    public void reopeningRestoresLastPositionUnlessALineIsAsked() throws Exception {
        File file = writeLines("resume.txt", 1500);
        Intent intent = Util.getInternalTxtViewer(RuntimeEnvironment.getApplication(), file);
        ActivityController<ActText> first = open(new Intent(intent));
        ListView shown = first.get().listView;
        shown.setSelectionFromTop(1200, -20);
        String lastRow = shownRow(shown, 1201);
        // The activity runs through pause, stop and destroy before it is opened again; the
        // reopened viewer is expected to show the same row at the same offset.
        first.pause().stop().destroy();

        // Opened without a file, the viewer shows its history dialog; item 0 is the path of the
        // file read last.
        ActText again = Robolectric.buildActivity(ActText.class, new Intent(RuntimeEnvironment.getApplication(), ActText.class)).setup().get();
        ListView history = ShadowDialog.getLatestDialog().findViewById(R.id.tvHistoryList);
        assertEquals(file.getAbsolutePath(), history.getAdapter().getItem(0));
        // Picking the history entry reopens the file and starts a new split, so the test waits
        // again before reading rows.
        shadowOf(history).performItemClick(0);
        waitForSplit(again);
        assertEquals(lastRow, shownRow(again.listView, 1201));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.move_lastpos_automatically_when_open),
                ShadowToast.getTextOfLatestToast());

        ActText atLine = open(new Intent(intent).putExtra(ActText.EXTRA_LINE_NO, 40)).get();
        assertEquals("line 40 @50", shownRow(atLine.listView, 40));
    }

    @Test
    public void printingALineRangeHandsThoseLinesToThePrintJob() throws Exception {
        File file = writeLines("print.txt", 30);
        ActText act = open(Util.getInternalTxtViewer(RuntimeEnvironment.getApplication(), file)).get();

        // Cleared so a print left over from another test cannot satisfy the null check below.
        CapturingPrintManager.adapter = null;
        chooseMenu(act, R.id.act_text_print);
        // A reversed range such as "13-11" is rejected and no print is started.
        answerInput("13-11");
        assertEquals(null, CapturingPrintManager.adapter);

        chooseMenu(act, R.id.act_text_print);
        answerInput("11-13");
        // The job is named after the file, without its directory.
        assertEquals("print.txt", CapturingPrintManager.jobName);

        // A4 at 300 dpi with 500-mil margins, monochrome; three short lines fit on one page under
        // these attributes.
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("r", "r", 300, 300))
                .setMinMargins(new PrintAttributes.Margins(500, 500, 500, 500))
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).build();
        final PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        final CountDownLatch laidOut = new CountDownLatch(1);
        // No previous attributes are passed; the latch waits up to 20 seconds because the callback
        // may arrive later than onLayout returns.
        CapturingPrintManager.adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo documentInfo, boolean changed) {
                info[0] = documentInfo;
                laidOut.countDown();
            }
        }, new Bundle());
        assertTrue(laidOut.await(20, TimeUnit.SECONDS));
        assertEquals(1, info[0].getPageCount());

        File out = tmp.newFile("print.pdf");
        final List<PageRange[]> written = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE);
        // Write all pages into a real file descriptor so TextPdfDocument.writeTo output can be
        // read back.
        CapturingPrintManager.adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, pfd, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
            @Override
            public void onWriteFinished(PageRange[] pages) {
                written.add(pages);
                done.countDown();
            }

            @Override
            public void onWriteFailed(CharSequence error) {
                // Failure also releases the latch so the test does not wait the full timeout;
                // written stays empty and the size check then fails.
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(1, written.size());
        // The adapter reports the single page it wrote as the range 0 to 0.
        assertEquals("[PageRange[0 - 0]]", java.util.Arrays.toString(written.get(0)));
        assertEquals("page 0\n11\nline 11\n12\nline 12\n13\nline 13\n",
                new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }
}
