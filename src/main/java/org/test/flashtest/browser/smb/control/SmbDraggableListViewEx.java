/*
 * The list of one pane of the SMB browser, with the folder-compare list's drag and drop: dropping
 * a row on the other pane's list copies the row (and the selected rows) there, a local row
 * uploaded into the remote folder shown, a remote row downloaded into the local folder.
 */
package org.test.flashtest.browser.smb.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

import app.filebrowser.FileListView;
import app.filebrowser.SmbFileListView;
import fc.control.DraggableListViewEx;

public class SmbDraggableListViewEx extends DraggableListViewEx {
    private SmbFileListView fileListView;

    public SmbDraggableListViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFileListview(SmbFileListView fileListView) {
        this.fileListView = fileListView;
    }

    @Override
    protected void dropOnOther(View other, int from) {
        if (!(other instanceof SmbDraggableListViewEx) || fileListView == null) {
            return;
        }
        SmbFileListView otherPane = ((SmbDraggableListViewEx) other).fileListView;
        if (fileListView instanceof FileListView && otherPane != null) {
            ((FileListView) fileListView).copySelectedTo(new File(otherPane.getCurrentPath()), from);
        } else if (otherPane instanceof FileListView) {
            fileListView.compressSelected(((FileListView) otherPane).getCurrentDir(), from);
        }
    }
}
