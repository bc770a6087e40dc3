package com.tortarel.bottomtab.callback;

/**
 * What a tab of the photo editor's bottom bar does when the edit is reset or the tab is let go.
 */
public interface EditorCallbacks {
    void onReset();

    void onRelease();
}
