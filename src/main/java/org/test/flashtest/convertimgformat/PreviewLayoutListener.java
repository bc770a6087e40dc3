/*
 * Starts a pager page's image load once the page's ImageView has been laid out. It removes itself
 * on the first callback, sets a placeholder, and loads local files and content Uris through
 * different loader entries, passing a PreviewLoadListener that records the image size.
 */
package org.test.flashtest.convertimgformat;

import android.view.ViewTreeObserver;
import android.widget.ImageView;

import imageloader.ImageLoader.PositionAware;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.LogUtil;

class PreviewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ConvertImgFormatActivity.PreviewPagerAdapter adapter;
    final ConvertImgFormatActivity.ImageItem item;
    final int position;
    final ImageView photoView;
    final ConvertImgFormatActivity activity;

    PreviewLayoutListener(ConvertImgFormatActivity.PreviewPagerAdapter adapter, ConvertImgFormatActivity activity, ImageView photoView, int position, ConvertImgFormatActivity.ImageItem item) {
        this.adapter = adapter;
        this.activity = activity;
        this.photoView = photoView;
        this.position = position;
        this.item = item;
    }

    @Override
    public void onGlobalLayout() {
        try {
            // Removed first, so the load starts only once even though layout passes repeat.
            photoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            PreviewLoadListener listener = new PreviewLoadListener(this);
            // The placeholder hides whatever the recycled page showed until the new image arrives.
            photoView.setImageResource(R.drawable.circle_menu_transparent);
            if (item.isLocalFile()) {
                activity.imageLoader.displayImage(item.uri.toString(), photoView, activity.imageOptions, position, listener);
            } else {
                activity.imageLoader.displayImage(item.uri.toString(),
                        new PositionAware(photoView, position),
                        activity.imageOptions, null, listener, null);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }
}
