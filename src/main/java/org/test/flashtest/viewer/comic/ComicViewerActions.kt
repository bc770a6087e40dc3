/*
 * Forwards calls to a ComicViewerFastActivity through static entry points. Each function keeps no
 * state and only invokes one activity method, passing any extra arguments unchanged. What a call
 * does therefore comes from the activity method it reaches, whose name can differ from the
 * wrapper's. @JvmStatic lets Java callers use these as plain static methods on ComicViewerActions.
 */
package org.test.flashtest.viewer.comic

import callback.ResultCallback

object ComicViewerActions {
    @JvmStatic
    fun toggleOverlay(activity: ComicViewerFastActivity) {
        activity.showAutoPageMoveSettings()
    }

    @JvmStatic
    fun showSettings(activity: ComicViewerFastActivity) {
        activity.showBrightnessDialog()
    }

    @JvmStatic
    fun hideSettings(activity: ComicViewerFastActivity) {
        activity.confirmClearHistory()
    }

    @JvmStatic
    fun enterFullscreen(activity: ComicViewerFastActivity) {
        activity.showPageMoveDialog()
    }

    @JvmStatic
    fun exitFullscreen(activity: ComicViewerFastActivity) {
        activity.showImageOrientationDialog()
    }

    @JvmStatic
    fun resetZoom(activity: ComicViewerFastActivity) {
        activity.showZoomModeDialog()
    }

    @JvmStatic
    fun saveProgress(activity: ComicViewerFastActivity) {
        activity.showReadDirectionDialog()
    }

    @JvmStatic
    fun openNextPage(activity: ComicViewerFastActivity) {
        activity.loadHistoryList()
    }

    /**
     * Both callbacks go to showImageSourceDialog in the same order they arrive here.
     */
    @JvmStatic
    fun pickImageSource(
        activity: ComicViewerFastActivity,
        selectImageSource: ResultCallback<ComicViewerFastActivity.ImageSource>,
        selectFilePath: ResultCallback<String>,
    ) {
        activity.showImageSourceDialog(selectImageSource, selectFilePath)
    }

    @JvmStatic
    fun releaseResources(activity: ComicViewerFastActivity) {
        activity.applyScreenBrightness()
    }

    @JvmStatic
    fun clearCache(activity: ComicViewerFastActivity) {
        activity.applyRequestedOrientation()
    }

    /**
     * Hands the callback to showImageSourceChooser; nothing here posts anything to a thread.
     */
    @JvmStatic
    fun postToUiThread(
        activity: ComicViewerFastActivity,
        postRunnable: ResultCallback<ComicViewerFastActivity.ImageSource>,
    ) {
        activity.showImageSourceChooser(postRunnable)
    }

    @JvmStatic
    fun showPageMenu(activity: ComicViewerFastActivity) {
        activity.pickImageFromGallery()
    }

    @JvmStatic
    fun updateTitle(activity: ComicViewerFastActivity) {
        activity.hidePageControls()
    }

    @JvmStatic
    fun scrollToTop(activity: ComicViewerFastActivity) {
        activity.showThumbnailsAndControls()
    }

    @JvmStatic
    fun loadNextComic(activity: ComicViewerFastActivity) {
        activity.togglePageControls()
    }

    @JvmStatic
    fun loadPreviousComic(activity: ComicViewerFastActivity) {
        activity.updatePageProgress()
    }

    /**
     * The page number is passed to updatePageProgressAt unchecked, so any range check is up to the
     * activity.
     */
    @JvmStatic
    fun goToPage(
        activity: ComicViewerFastActivity,
        page: Int,
    ) {
        activity.updatePageProgressAt(page)
    }
}
