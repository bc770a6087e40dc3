package org.test.flashtest.sdcardstatus.ui;

import android.view.View;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import filebrowser.FolderCache;
import model.FileItem;
import settings.ScrollPosition;
import storage.StorageUtil;

import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.CommonTask3;

/**
 * Lists one folder of the storage usage screen after a scan: a ".." head row (hidden set), then
 * the entries, folders with the bytes and file counts that the scan put in FolderCache, in the
 * screen's sort order. Going into a folder remembers where the list stood; going back restores
 * that place. At the scan root the volume's used and free space are shown. The screen is not ready
 * for other actions while a folder is read.
 */
class ReadFolderTask extends CommonTask3<Void, Void, ArrayList<FileItem>> {
    private final WeakReference<SDCardStatusActivity> activityRef;
    private final FileItem dir;
    private final boolean backward;

    ReadFolderTask(SDCardStatusActivity activity, FileItem dir, boolean backward) {
        this.activityRef = new WeakReference<SDCardStatusActivity>(activity);
        this.dir = dir;
        this.backward = backward;
        activity.isReady().set(false);
    }

    @Override
    protected ArrayList<FileItem> doInBackground(Void... params) {
        SDCardStatusActivity activity = activityRef.get();
        ArrayList<FileItem> items = new ArrayList<FileItem>();
        if (activity == null) {
            return items;
        }
        FileItem up = new FileItem(dir.file);
        up.name = "..";
        up.hidden = true;
        items.add(up);
        File[] children = dir.file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            if (__isStop()) {
                break;
            }
            FileItem item = new FileItem(child);
            if (child.isDirectory()) {
                item.size = FolderCache.getSize(child);
                item.count = FolderCache.getCount(child);
                // another volume mounted inside this one is opened through the storage picker
                item.readOnly = activity.getExternalStorages().contains(child);
            }
            items.add(item);
        }
        activity.sortFileList(items);
        return items;
    }

    @Override
    protected void onPostExecute(ArrayList<FileItem> items) {
        SDCardStatusActivity activity = activityRef.get();
        if (__isStop() || activity == null || !ActivityUtil.isAlive(activity)) {
            return;
        }
        if (backward) {
            if (!activity.getHistoryStack().isEmpty()) {
                ScrollPosition place = activity.getHistoryStack().pop();
                activity.setScrollPosition(place.position);
                activity.setScrollTop(place.top);
            }
        } else {
            if (!activity.getPathStack().isEmpty()) {
                activity.pushScrollState();
            }
            activity.resetScrollState();
        }
        activity.getPathStack().push(dir);
        activity.getCurrentDirView().setText(dir.file.getAbsolutePath());

        activity.getFileItems().clear();
        activity.getFileItems().addAll(items);
        FileItemAdapter adapter = activity.getFileAdapter();
        if (adapter != null) {
            adapter.refresh(true);
            adapter.notifyDataSetChanged();
        }
        activity.getFileListView().setSelectionFromTop(Math.max(activity.getScrollPosition(), 0), activity.getScrollTop());
        activity.getMEmptyView().setVisibility(items.size() > 1 ? View.GONE : View.VISIBLE);

        if (activity.getPathStack().size() == 1) {
            long total = StorageUtil.getTotalSpace(dir.file);
            long free = StorageUtil.getFreeSpace(dir.file);
            activity.setTotalSize(total);
            activity.setFreeSize(free);
            activity.setUsedSize(total >= 0 && free >= 0 ? total - free : -1);
            activity.updateSizeLabels(true);
        }
        activity.isReady().set(true);
        activity.sendRefreshMessage();
    }
}
