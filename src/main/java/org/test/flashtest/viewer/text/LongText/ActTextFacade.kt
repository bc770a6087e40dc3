/*
 * Each @JvmStatic method forwards its ActText to one extension function so Java code can call it
 * statically. The names differ from their targets: showProgressIfLong calls toggleSeekBar, which
 * also hides an already visible panel.
 */
package org.test.flashtest.viewer.text.LongText

import callback.ResultCallback

/**
 * Static bridge to the ActText extension functions.
 */
object ActTextFacade {

    @JvmStatic
    fun openTextSource(
        activity: ActText,
        selectTextSource: ResultCallback<Any?>,
        selectFilePath: ResultCallback<Any?>
    ) {
        activity.showOpenDialog(
            selectTextSource = selectTextSource,
            selectFilePath = selectFilePath
        )
    }

    @JvmStatic
    fun cancelHideTimer(activity: ActText) {
        activity.cancelHideTask()
    }

    @JvmStatic
    fun hideMenu(activity: ActText) {
        activity.hidePanel()
    }

    @JvmStatic
    fun bindSeekBar(activity: ActText) {
        activity.attachSeekBarListener()
    }

    @JvmStatic
    fun showProgressIfLong(activity: ActText) {
        activity.toggleSeekBar()
    }
}
