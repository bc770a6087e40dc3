/*
 * Builds duplicate groups on the background thread in two passes. First, a walk of the roots puts
 * each file of at least minSize bytes into a bucket by its length. Then each bucket of two or more
 * is, with compareContent, split again by SHA-1. Every list of two or more becomes a head with its
 * DuplicateItems in groups, which deliver passes on with the sorted heads. A stop request ends the
 * hashing and returns what has been built so far.
 */
package org.test.flashtest.sdcardcleaner.task;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;

import bi.SearchTask;
import listener.SearchCallback;
import model.FileItem;

import org.test.flashtest.sdcardcleaner.FindDuplicateFileActivity;
import org.test.flashtest.util.LogUtil;

/**
 * Finds groups of duplicate files under the roots: files of at least minSize bytes with the same
 * size and, when compareContent is set, the same contents (SHA-1 of the bytes). Hidden entries are
 * searched only with includeHidden. The screen gets the group heads, largest files first, and a
 * map from each head to its DuplicateItems (two or more). The screen stays awake while it runs,
 * and the path being read goes to its search notification.
 */
public class SearchDuplicateFileAsyncTask extends SearchTask {
    private final FindDuplicateFileActivity activity;
    private final float minSize;
    private final boolean includeHidden;
    private final boolean compareContent;
    private final ArrayList<File> rootDirs;
    private final SearchCallback callback;
    /**
     * Written by doInBackground and read by deliver; the first copy of a group is both its head's
     * file and its first child.
     */
    private final HashMap<FileItem, ArrayList<DuplicateItem>> groups = new HashMap<FileItem, ArrayList<DuplicateItem>>();
    private volatile boolean finished;

    /**
     * One copy inside a group of duplicates; its selected flag marks it for deletion.
     */
    public static class DuplicateItem extends FileItem {
        public DuplicateItem(File file) {
            super(file);
        }

        public long getLastModified() {
            return lastModified;
        }
    }

    public SearchDuplicateFileAsyncTask(FindDuplicateFileActivity activity, float minSize, boolean includeHidden, boolean compareContent,
                                        ArrayList<File> rootDirs, SearchCallback callback) {
        super(activity.getRefreshLayout());
        this.activity = activity;
        this.minSize = minSize;
        this.includeHidden = includeHidden;
        this.compareContent = compareContent;
        this.rootDirs = rootDirs;
        this.callback = callback;
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.acquireWakeLock();
    }

    @Override
    protected ArrayList<FileItem> doInBackground(Void... params) {
        // A LinkedHashMap keeps buckets in first-found order, and groups of equal size keep that
        // order through the stable sort below.
        final LinkedHashMap<Long, ArrayList<File>> bySize = new LinkedHashMap<Long, ArrayList<File>>();
        // !includeHidden goes where the other searches pass protectHidden, and returning true lets
        // the walk visit every entry.
        walk(rootDirs, !includeHidden, false, file -> {
            // length() is widened to float for the compare, so a minSize of 1048576 keeps files of
            // 1 MiB and up.
            if (file.isFile() && file.length() >= minSize) {
                ArrayList<File> same = bySize.get(file.length());
                if (same == null) {
                    same = new ArrayList<File>();
                    bySize.put(file.length(), same);
                }
                same.add(file);
            }
            return true;
        });

        ArrayList<FileItem> heads = new ArrayList<FileItem>();
        for (ArrayList<File> same : bySize.values()) {
            // Files of 100, 100 and 200 bytes give a bucket of two, and the lone 200-byte file is
            // skipped here.
            if (same.size() < 2) {
                continue;
            }
            // Without content compare the whole bucket is one group; with it, a digest held by
            // only one file falls out at the size check below.
            for (ArrayList<File> copies : compareContent ? byContent(same) : Collections.singletonList(same)) {
                if (__isStop()) {
                    // On stop, the groups made so far are returned without the sort.
                    return heads;
                }
                if (copies.size() < 2) {
                    continue;
                }
                FileItem head = new FileItem(copies.get(0));
                ArrayList<DuplicateItem> children = new ArrayList<DuplicateItem>();
                for (File copy : copies) {
                    children.add(new DuplicateItem(copy));
                }
                heads.add(head);
                groups.put(head, children);
            }
        }
        // Comparing b before a puts the largest first.
        Collections.sort(heads, (a, b) -> Long.compare(b.size, a.size));
        return heads;
    }

    private ArrayList<ArrayList<File>> byContent(ArrayList<File> same) {
        LinkedHashMap<String, ArrayList<File>> byDigest = new LinkedHashMap<String, ArrayList<File>>();
        for (File file : same) {
            if (__isStop()) {
                break;
            }
            // Each path is published before its file is hashed, so the notification names the file
            // being read.
            publishProgress(file.getAbsolutePath());
            String digest = digest(file);
            // An unreadable file joins no group.
            if (digest == null) {
                continue;
            }
            ArrayList<File> copies = byDigest.get(digest);
            if (copies == null) {
                copies = new ArrayList<File>();
                byDigest.put(digest, copies);
            }
            copies.add(file);
        }
        return new ArrayList<ArrayList<File>>(byDigest.values());
    }

    /**
     * The hex SHA-1 of the file's bytes, or null when it cannot be read.
     */
    private String digest(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[64 * 1024];
            int n;
            // read gives -1 at end of file, and a stop request also ends the loop.
            while ((n = in.read(buf)) > 0 && !__isStop()) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            // Two hex digits per byte, so the 20-byte SHA-1 gives 40 characters; a byte of 0x0a
            // becomes "0a".
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        if (!__isStop()) {
            activity.updateSearchNotification((String) values[0]);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Both ends of the task set finished and release the wake lock taken in onPreExecute.
        finished = true;
        activity.releaseWakeLock();
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        finished = true;
        activity.releaseWakeLock();
        super.onCancelled();
    }

    @Override
    protected void deliver(Object result) {
        // The screen gets its own map, so later changes to groups do not reach it; the lists
        // inside it are shared.
        callback.onComplete(result, new HashMap<FileItem, ArrayList<DuplicateItem>>(groups));
    }
}
