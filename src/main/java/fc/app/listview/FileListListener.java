/*
 * What a folder-compare pane tells its screen: a touch on the pane (it becomes the active one) and
 * the end of the selection action mode when the pane changes folder.
 */
package fc.app.listview;

public interface FileListListener {
    void setActionMode(boolean actionMode);

    void onPanelTouched(FileListView panel);
}
