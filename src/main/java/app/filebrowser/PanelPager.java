package app.filebrowser;

/**
 * Keeps which pane of the SMB browser is current (index 1 the remote pane, 2 the local one): the
 * pane made current shows its border and the other hides it. Also holds the browser's "back was
 * pressed once at the top" flag.
 */
public class PanelPager {
    private FileListView remotePanel;
    private SmbFileListView localPanel;
    private SmbFileListView currentPanel;
    private boolean backKeyPressed;
    /** Cleared by the panes on every folder change. */
    private boolean dirty;

    public void setPanels(FileListView remotePanel, SmbFileListView localPanel) {
        this.remotePanel = remotePanel;
        this.localPanel = localPanel;
    }

    public void setCurrentPanel(int index) {
        setActivePane(index == 1 ? remotePanel : localPanel);
    }

    /** Makes the touched pane current; the next back press at the top warns again. */
    public void setActivePane(SmbFileListView pane) {
        if (pane == null || remotePanel == null || localPanel == null) {
            return;
        }
        if (pane != currentPanel) {
            backKeyPressed = false;
        }
        currentPanel = pane;
        remotePanel.setActive(pane == remotePanel);
        localPanel.setActive(pane == localPanel);
    }

    public SmbFileListView getCurrentPanel() {
        return currentPanel;
    }

    public int getCurrentPanelIndex() {
        return currentPanel == null ? 0 : currentPanel.getPaneIndex();
    }

    public boolean isBackKeyPressed() {
        return backKeyPressed;
    }

    public void setBackKeyPressed(boolean backKeyPressed) {
        this.backKeyPressed = backKeyPressed;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
