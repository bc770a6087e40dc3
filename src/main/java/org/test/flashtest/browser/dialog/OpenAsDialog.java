/*
 * Shows an "open as" list dialog for one file. The caller passes labels, a preselected row and two
 * callbacks through showDialog, and tapping a row hands its position to the select callback before
 * the dialog closes. When onCreate runs it calls detectFileType. For files whose media type group
 * is not 16, 48 or 64, that method reads the first bytes on a background thread and matches them
 * against SignatureDetector's table. If the matched extension falls in one of those groups, it
 * marks row 1, 2 or 3 as the guess on the UI thread, and a button offers to rename the file to
 * that extension. One AtomicBoolean, set by clearState on selection, cancel or dismiss, tells
 * every background and posted step to stop.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

import callback.ResultCallback;
import app.filelist.FileItem;
import app.ui.dialog.DialogHelper;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

/**
 * Every field must be set before show(), because show() runs onCreate, which builds the adapter
 * from items and selectedIndex and starts detection on fileItem.
 */
public class OpenAsDialog extends RoundCornerDialog {

    private Activity activity;
    public String fileName;
    public String[] items;
    public FileItem fileItem;
    private ResultCallback selectCallback;
    private ResultCallback renameCallback;
    private ListView listView;
    private RelativeLayout titleBar;
    private ImageView logoView;
    private ProgressBar progressBar;
    private Button changeExtButton;
    private View fileExtInfoLayout;

    private ExtensionAdapter adapter;
    /**
     * Written by the background detection thread and read later on the UI thread by the posted
     * runnable and the rename button; it stays null until a signature matches.
     */
    private FileSignature detectedType;
    /**
     * Initial guess row for the adapter; its guess label appears only once an extension is known.
     * The default -1 matches no row.
     */
    public int selectedIndex = -1;

    /**
     * Set once by clearState and never reset. Background work and posted runnables check it so
     * that work started before the dialog closed does nothing afterwards.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);

    public OpenAsDialog(Activity a) {
        super(a);

        this.activity = a;
    }

    /**
     * Fields are assigned before dlg.show() because show() creates the dialog, and onCreate reads
     * them right away.
     */
    public static OpenAsDialog showDialog(Activity activity, final String selFileName, String[] items, FileItem fileItem, int selectedIndex, ResultCallback selectCallback, ResultCallback renameCallback) {
        OpenAsDialog dlg = new OpenAsDialog(activity);
        dlg.selectCallback = selectCallback;
        dlg.renameCallback = renameCallback;
        dlg.fileName = selFileName;
        dlg.items = items;
        dlg.fileItem = fileItem;
        dlg.selectedIndex = selectedIndex;
        dlg.show();
        return dlg;
    }

    /**
     * Decides between hiding the extension info area at once and starting signature detection. The
     * media type is masked with 0xf0 so that only its high-nibble group is compared: for example,
     * a value of 0x13 masks to 0x10, which is 16, so the file is never read.
     */
    private void detectFileType() {
        int mediaType = FileUtil.getMediaTypeOfFile(fileItem.file);
        // media type groups 16, 48 and 64 need no signature detection
        switch (mediaType & 0xf0) {
            case 16:
            case 48:
            case 64:
                fileExtInfoLayout.setVisibility(View.GONE);
                break;
            default: {
                //detect by signature
                ImageViewerApp.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Returns early if the dialog closed before this task got a thread;
                            // fileItem is also checked because clearState nulls it.
                            if (stopped.get()) {
                                return;
                            }
                            if (fileItem == null) {
                                return;
                            }
                            SignatureDetector detector = new SignatureDetector(stopped);
                            // detect closes the stream in its own finally block. It returns null
                            // when nothing matches, when reading fails or when stopped is set, and
                            // that null is stored here too.
                            detectedType = detector.detect(new FileInputStream(fileItem.file));
                            if (stopped.get()) {
                                return;
                            }
                            boolean foundExt = false;
                            final int mediaType;
                            if (detectedType != null && StringUtils.isNotNull(detectedType.extension)) {
                                // The lookup takes a file name as well as an extension, so a name
                                // ending in the detected extension is made up: for extension "png"
                                // it is "dummy.png".
                                String tmpFileName = "dummy." + detectedType.extension;
                                mediaType = FileUtil.getMediaTypeFromExtension(detectedType.extension, tmpFileName);
                                // A detected type counts as a guess only if it lands in one of the
                                // same three groups; any other group leaves foundExt false, and
                                // the info area is hidden.
                                switch (mediaType & 0xf0) {
                                    case 16:
                                    case 48:
                                    case 64:
                                        foundExt = true;
                                        break;
                                    default:
                                        foundExt = false;
                                        break;
                                }
                            } else {
                                // With no usable signature, mediaType is 0, which matches none of
                                // the later switch cases, and foundExt stays false.
                                mediaType = 0;
                            }
                            if (stopped.get()) {
                                return;
                            }
                            if (foundExt) {
                                // Views may only be touched on the UI thread, so the result is
                                // posted through the app's uiHandler rather than applied here.
                                ImageViewerApp.instance.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (stopped.get()) {
                                                return;
                                            }
                                            if (fileItem == null) {
                                                return;
                                            }
                                            // Maps the group to the row to mark: 16 to row 1, 48
                                            // to row 2 and 64 to row 3. The info area stays
                                            // visible with its rename button, and only the
                                            // progress bar is hidden.
                                            switch (mediaType & 0xf0) {
                                                case 16:
                                                    adapter.setGuess(1, detectedType.extension);
                                                    break;
                                                case 48:
                                                    adapter.setGuess(2, detectedType.extension);
                                                    break;
                                                case 64:
                                                    adapter.setGuess(3, detectedType.extension);
                                                    break;
                                            }
                                            progressBar.setVisibility(View.GONE);
                                        } catch (Exception e) {
                                            LogUtil.e(e);
                                        }
                                    }
                                });
                            } else {
                                // Nothing usable was found, so the extension info area is hidden
                                // and the rename button cannot be reached.
                                ImageViewerApp.instance.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (stopped.get()) {
                                                return;
                                            }
                                            fileExtInfoLayout.setVisibility(View.GONE);
                                        } catch (Exception e) {
                                            LogUtil.e(e);
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                    }
                });
                break;
            }
        }
    }

    /**
     * The stopped check makes this run at most once. It is reached from a row click, from cancel
     * and from dismiss, and Android's cancel also dismisses, so the later calls do nothing.
     * Nulling fileItem makes the posted runnables that check it return early.
     */
    private void clearState() {
        if (!stopped.get()) {
            stopped.set(true);
            //binding everything null
            this.fileName = null;
            this.items = null;
            this.selectCallback = null;
            this.renameCallback = null;
            this.fileItem = null;
        }
    }


    /**
     * Opens an input dialog pre-filled with newFileName; the warning text receives the list of
     * characters shown in the format call. r runs after every attempt, whether or not a rename
     * happened, unless stopped is set or an exception is thrown first.
     */
    private void renameFile(final File oldFile, final String newFileName, final Runnable r) {
        String title = activity.getString(R.string.title_rename);
        String subMsg = activity.getString(R.string.msg_enter_new_name);
        String warning = String.format(
                activity.getString(R.string.msg_warning_new_name),
                "/:*?<>|"
        );

        DialogHelper.showInputDialog(activity, title, subMsg, newFileName, warning, new ResultCallback() {
            @Override
            public void run(Object data) {
                applyName((String) data);
            }

            public void applyName(String newName) {
                try {
                    if (stopped.get()) {
                        return;
                    }
                    // An invalid name skips the rename but still falls through to r.
                    if (Util.isValidFileName(newName)) {
                        File dest = new File(oldFile.getParentFile(), newName);
                        // An existing destination blocks the rename unless FileUtil.isEqualsFile
                        // says it is the same file as oldFile, in which case the rename goes
                        // ahead.
                        if (dest.exists()) {
                            if (!FileUtil.isEqualsFile(oldFile, dest)) {
                                //file 명이 존재할때
                                String msg = String.format(
                                        activity.getString(R.string.msg_exist_filename),
                                        newName
                                );
                                ToastUtil.show(activity, msg, Toast.LENGTH_SHORT);
                            } else {
                                FileMgr.rename(activity, oldFile, newName, true);
                            }
                        } else {
                            FileMgr.rename(activity, oldFile, newName, true);
                        }
                    }
                    if (r != null) {
                        r.run();
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });

    }

    /**
     * Finds the views and wires the rename button, the list and the close listeners. Detection
     * starts last, once adapter and fileExtInfoLayout exist, because the posted results use both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView, or the window throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.open_as_alertdialog);

        listView = (ListView) findViewById(R.id.listview);
        titleBar = (RelativeLayout) findViewById(R.id.titlebar);
        logoView = (ImageView) findViewById(R.id.logo);
        titleBar.setVisibility(View.GONE);

        fileExtInfoLayout = findViewById(R.id.fileExtInfoLayout);
        progressBar = (ProgressBar) findViewById(R.id.loadingPb);
        changeExtButton = (Button) findViewById(R.id.changeFileExtBtn);
        changeExtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until detection has produced an extension that passes
                // StringUtils.isNotNull.
                if (detectedType == null || !StringUtils.isNotNull(detectedType.extension)) {
                    return;
                }
                String fileName = fileItem.file.getName();
                // Everything after the last dot is replaced with the detected extension, and a
                // name with no dot just gets it appended. For example, "clip.dat" with "mp4"
                // becomes "clip.mp4", and "clip" also becomes "clip.mp4".
                int index = fileName.lastIndexOf('.');
                if (index >= 0 && index < fileName.length()) {
                    fileName = fileName.substring(0, index);
                }
                fileName = fileName + "." + detectedType.extension;
                // The built name is only the default text; the user can still edit it in the input
                // dialog.
                renameFile(fileItem.file, fileName, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (stopped.get()) {
                                return;
                            }
                            // Once renameFile's attempt is over, renameCallback receives
                            // Boolean.TRUE and the dialog closes.
                            if (renameCallback != null) {
                                renameCallback.run(Boolean.TRUE);
                            }
                            OpenAsDialog.this.dismiss();
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                    }
                });
            }
        });
        // The adapter keeps its own reference to items, so clearState nulling the dialog's field
        // does not empty the list.
        adapter = new ExtensionAdapter(items, selectedIndex);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                try {
                    // The row position is passed unchanged, so it indexes the caller's items
                    // array. A failing callback is logged, and the dialog still closes.
                    selectCallback.run(Integer.valueOf(position));
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                // clearState runs before dismiss; the dismiss listener calls it again, and that
                // second call does nothing.
                clearState();
                OpenAsDialog.this.dismiss();
            }
        });

        setCancelable(true);
        // The back key cancels the dialog, but touches outside it are ignored.
        setCanceledOnTouchOutside(false);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                clearState();
            }
        });

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                clearState();
            }
        });

        // detect file type

        detectFileType();
    }


    /**
     * Shows each label as a plain row, except the row at guessIndex. That row's label is formatted
     * into R.string.msg_i_guess_file_ext together with guessedExt and rendered as HTML.
     */
    class ExtensionAdapter extends BaseAdapter {

        private CharSequence[] items;
        private int guessIndex;
        private String guessedExt;

        public ExtensionAdapter(String[] items, int guessIndex) {
            this.items = items;
            this.guessIndex = guessIndex;
        }

        /**
         * Called on the UI thread after detection. It replaces the caller's initial guessIndex,
         * and notifyDataSetChanged redraws the visible rows.
         */
        public void setGuess(int guessIndex, String detectedExt) {
            this.guessIndex = guessIndex;
            this.guessedExt = detectedExt;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            if (position < items.length) {
                return items[position];
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout view;
            // Recycled rows keep their old state, so the icon is cleared and the right icon hidden
            // on every bind.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                view = (RelativeLayout) inflater.inflate(R.layout.context_menu_item, parent, false);
            } else {
                view = (RelativeLayout) convertView;
            }

            ImageView iconIv = (ImageView) view.findViewById(R.id.icon);
            TextView labelIv = (TextView) view.findViewById(R.id.label);
            ImageView rightIconIv = (ImageView) view.findViewById(R.id.right_icon);

            iconIv.setImageDrawable(null);
            rightIconIv.setVisibility(View.GONE);

            String title = (String) getItem(position);
            title = title != null ? title : "";
            // Until setGuess runs, guessIndex is still the caller's selectedIndex and guessedExt
            // has not been set, so the row shows its plain label.
            if (guessIndex == position && guessedExt != null) {
                String msg = String.format(
                        activity.getString(R.string.msg_i_guess_file_ext),
                        title, guessedExt);
                labelIv.setText(Html.fromHtml(msg));
            } else {
                labelIv.setText(title);
            }
            return view;
        }
    }

    /**
     * One table entry: the extension it suggests, the expected bytes written as hex text, and the
     * byte offset in the file where those bytes must start.
     */
    public static class FileSignature implements Comparator<FileSignature> {
        public String extension;
        String signatureHex;
        int offset;

        public FileSignature(String extension, String signatureHex, int offset) {
            super();
            this.extension = extension;
            this.signatureHex = signatureHex;
            this.offset = offset;
        }

        /**
         * Orders by extension, then by the hex text. This is plain string order and is
         * case-sensitive, so "ff" and "FF" compare as different.
         */
        public int compareSignature(FileSignature b1, FileSignature b2) {
            int ext_comp = b1.extension.compareTo(b2.extension);
            if (ext_comp == 0) {
                return b1.signatureHex.compareTo(b2.signatureHex);
            }
            return ext_comp;
        }

        @Override
        public int compare(FileSignature o1, FileSignature o2) {
            return compareSignature(o1, o2);
        }

    }

    /**
     * Matches the first bytes of a stream against a fixed table, in table order.
     */
    public static class SignatureDetector {

        /**
         * The dialog's own stop flag; detect checks it before each table entry.
         */
        private AtomicBoolean stopFlag;

        public SignatureDetector(AtomicBoolean stopFlag) {
            this.stopFlag = stopFlag;
        }

        /**
         * Order matters because detect stops at the first full match, so an entry is reported over
         * any later entry whose bytes also match.
         */
        final FileSignature signatures[] = new FileSignature[]{
                //ai
                new FileSignature("ai", "25504446", 0),

                //gif
                new FileSignature("gif", "474946383761", 0),
                new FileSignature("gif", "474946383961", 0),

                //jpg
                new FileSignature("jpg", "FFD8FFE0", 0),
                new FileSignature("jpg", "FFD8FFE8", 0),
                new FileSignature("jpg", "FFD8FFE1", 0),
                new FileSignature("jpg", "494600", 0),

                //png
                new FileSignature("png", "89504E470D0A1A0A", 0),

                //bmp
                new FileSignature("bmp", "424d", 0),

                //avi
                new FileSignature("avi", "52494646", 0),
                new FileSignature("avi", "415649204C495354", 0),

                //mov
                new FileSignature("mov", "0000001466747970", 0),
                new FileSignature("mov", "6D6F6F76", 0),

                new FileSignature("mov", "71742020", 4),
                new FileSignature("mov", "66726565", 4),
                new FileSignature("mov", "6D646174", 4),
                new FileSignature("mov", "77696465", 4),
                new FileSignature("mov", "706E6F74", 4),
                new FileSignature("mov", "736B6970", 4),
                new FileSignature("mov", "6674797071742020", 4),
                new FileSignature("mov", "6D6F6F76", 4),

                //mp4
                new FileSignature("mp4", "000000146674797069736F6D", 0),
                new FileSignature("mp4", "0000001866747970", 0),
                new FileSignature("mp4", "33677035", 0),
                new FileSignature("mp4", "0000001C667479704D534E56012900464D534E566D703432", 0),
                new FileSignature("mp4", "6674797033677035", 4),
                new FileSignature("mp4", "667479704D534E56", 4),
                new FileSignature("mp4", "6674797069736F6D", 4),
                new FileSignature("m4a", "667479704D344120", 4),
                new FileSignature("m4a", "667479706D703432", 4),

                //flv
                new FileSignature("flv", "464C5601", 0),

                //mkv
                new FileSignature("mkv", "1A45DFA393428288", 0),
                new FileSignature("mkv", "1A45DFA3A3428681", 0),

                //mp3
                new FileSignature("mp3", "FFFB", 0),
                new FileSignature("mp3", "494433", 0),

                //asf
                new FileSignature("asf", "3026B2758E66CF11A6D900AA0062CE6C", 0),
                new FileSignature("asf", "3026B275", 0),

                //ogg
                new FileSignature("ogg", "4F676753", 0),

                new FileSignature("flac", "664C6143", 0),
                new FileSignature("3gp", "667479703367", 4),

                //PSD
                new FileSignature("psd", "4F676753", 0),
                new FileSignature("psd", "38425053", 0),

                //Word, Excel, Powerpoint
                new FileSignature("docx", "504B030414000600", 0),               //docx, xlsx, pptx

                new FileSignature("doc", "D0CF11E0A1B11AE1", 0),                //doc, ppt
                new FileSignature("doc", "7FFE340A", 0),
                new FileSignature("doc", "1234567890FF", 0),
                new FileSignature("doc", "31BE000000AB0000", 0),
                new FileSignature("hwp", "D0CF11E0A1B11AE1", 0),
                new FileSignature("jar", "4A4152435300", 0),                    //jar
                new FileSignature("jar", "504B030414000800", 0),                //jar

                //compressed
                new FileSignature("zip", "504B0304", 0),
                new FileSignature("zip", "504B0506", 0),
                new FileSignature("zip", "504B0708", 0),
                new FileSignature("zip", "504B4C495445", 30),
                new FileSignature("zip", "504B537058", 526),
                new FileSignature("zip", "57696E5A6970", 29),
                new FileSignature("zip", "57696E5A6970", 152),
                new FileSignature("zip", "1F8B08", 0),

                new FileSignature("rar", "526172211A0700", 0),
                new FileSignature("rar", "526172211A070100", 0),
                new FileSignature("7z", "377ABCAF271C", 0),
                new FileSignature("tar.gz", "1F8B", 0),

                //compressed
                new FileSignature("alz", "414C5A01", 0),
                //misc
                new FileSignature("iso", "4344303031", 0),
                new FileSignature("exe", "4D5A", 0)
        };

        /**
         * Turns each pair of hex digits, upper or lower case, into one byte: "0A1B" gives 0x0A and
         * 0x1B. The string length must be even, because an odd length reads past the end at i + 1.
         */
        public byte[] hexToBytes(String hexString) {
            int len = hexString.length();
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                        + Character.digit(hexString.charAt(i + 1), 16));
            }
            return data;
        }

        /**
         * Compares each entry's bytes at its offset against a single buffered read and returns the
         * first full match. The stream is closed in finally on every path, and null comes back on
         * no match, on stop or when reading throws.
         */
        public FileSignature detect(InputStream is) {
            try {
                FileSignature result = null;
                byte[] bytes = new byte[1024];
                // One read may return fewer than 1024 bytes, or -1 at end of stream. Entries are
                // tried only when read is at least offset plus length: a 20-byte read can match an
                // 8-byte entry at offset 4, which needs 12, but not a 6-byte entry at offset 30.
                int read = is.read(bytes);
                toHex(bytes);
                for (int i = 0; i < signatures.length; i++) {
                    if (stopFlag.get()) {
                        return null;
                    }
                    byte[] bytes2 = hexToBytes(signatures[i].signatureHex);
                    if (bytes2 != null && read >= (bytes2.length + signatures[i].offset)) {
                        for (int j = 0; j < bytes2.length; j++) {
                            // result is set only when the last byte also matches; the first
                            // mismatch breaks out, leaving result null for this entry.
                            if (bytes2[j] == bytes[j + signatures[i].offset]) {
                                if (j == bytes2.length - 1) {
                                    result = signatures[i];
                                }
                            } else {
                                break;
                            }
                        }
                    }
                    if (result != null) {
                        break;
                    }
                }
                return result;
            } catch (Exception e) {
                LogUtil.e(e);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    LogUtil.e(e);
                }
            }
            return null;
        }

        /**
         * Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, so every
         * byte becomes exactly two lowercase digits: byte 0x0A gives "10a", then "0a".
         */
        public String toHex(byte[] ba) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ba.length; i++) {
                sb.append(Integer.toHexString((ba[i] & 0xFF) + 0x100).substring(1));
            }
            return sb.toString();
        }
    }
}
