/*
 * The folder-compare panes that are alive, registered by each pane as it binds its views.
 */
package fc.app.listview;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class SmbPanel {
    private static final ArrayList<WeakReference<FileListView>> panels = new ArrayList<WeakReference<FileListView>>();

    public static synchronized void register(FileListView panel) {
        for (Iterator<WeakReference<FileListView>> it = panels.iterator(); it.hasNext(); ) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
        panels.add(new WeakReference<FileListView>(panel));
    }
}
