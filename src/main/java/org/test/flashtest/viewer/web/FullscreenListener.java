package org.test.flashtest.viewer.web;

/**
 * Told when a page's video enters (true) or leaves (false) fullscreen.
 */
public interface FullscreenListener {
    void onFullscreenChanged(boolean show);
}
