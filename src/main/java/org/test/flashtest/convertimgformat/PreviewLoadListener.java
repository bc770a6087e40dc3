/*
 * Finishes a pager preview load: on the first completion for an item it decodes the source's pixel
 * dimensions and stores them in the shared ImageItem. It then refreshes the activity's info bar if
 * that page is the one showing.
 */
package org.test.flashtest.convertimgformat;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.test.flashtest.util.BitmapUtil;
import org.test.flashtest.util.LogUtil;

class PreviewLoadListener extends SimpleImageLoadingListener {
    final PreviewLayoutListener layoutListener;

    PreviewLoadListener(PreviewLayoutListener layoutListener) {
        this.layoutListener = layoutListener;
    }

    @Override
    public void onLoadingComplete(String s, View v, Bitmap b) {
        // The item is reached by position in the pager's list. sizeLoaded is set before decoding,
        // so a failed decode is not retried and the size stays 0x0.
        if (!((ConvertImgFormatActivity.ImageItem) this.layoutListener.adapter.items.get(layoutListener.position)).sizeLoaded) {
            ((ConvertImgFormatActivity.ImageItem) this.layoutListener.adapter.items.get(layoutListener.position)).sizeLoaded = true;
            try {
                int[] ret;
                if (layoutListener.item.isLocalFile()) {
                    ret = BitmapUtil.getBitmapSizeWithDecode(layoutListener.item.getPath());
                } else {
                    ret = BitmapUtil.getBitmapSizeWithDecodeWithUriFd(layoutListener.activity, layoutListener.item.getContentUri());
                }
                ((ConvertImgFormatActivity.ImageItem) this.layoutListener.adapter.items.get(layoutListener.position)).size[0] = ret[0];
                ((ConvertImgFormatActivity.ImageItem) this.layoutListener.adapter.items.get(layoutListener.position)).size[1] = ret[1];
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        // Only the visible page refreshes the info bar; pages loaded off screen just store their
        // size.
        if (layoutListener.position == layoutListener.activity.viewPager.getCurrentItem()) {
            layoutListener.activity.updateFileInfo();
        }
    }
}
