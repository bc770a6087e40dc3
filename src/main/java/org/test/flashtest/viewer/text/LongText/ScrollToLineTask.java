/*
 * Callback that takes a one-based line number and scrolls the text list to it. It checks that row,
 * places it 50 px below the top and refreshes the shown line info.
 */
package org.test.flashtest.viewer.text.LongText;

import callback.ResultCallback;

import org.test.flashtest.util.LogUtil;

class ScrollToLineTask extends ResultCallback {

    final ActText actText;

    ScrollToLineTask(ActText actText) {
        this.actText = actText;
    }

    public void scrollToLine(Integer[] result) {
        if (result != null && result.length >= 1) {
            try {
                int i = result[0];
                --i;
                if (i >= 0 && actText.listAdapter != null && i < actText.listAdapter.getCount()) {
                    actText.listView.setItemChecked(i, true);
                    actText.listView.setSelectionFromTop(i, 50);
                    actText.currentLineNo = i + 1;
                    actText.updateLineInfo();
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    @Override
    public void run(Object obj) {
        Integer[] numArr = (Integer[]) obj;
        scrollToLine(numArr);
    }

}
