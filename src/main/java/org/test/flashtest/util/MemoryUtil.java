package org.test.flashtest.util;

import imageloader.ImageLoader;

/**
 * Gives memory back after an OutOfMemoryError: the image loader's memory cache, then a
 * collection.
 */
public class MemoryUtil {

    public static void freeMemory() {
        try {
            if (ImageLoader.getInstance().isInited()) {
                ImageLoader.getInstance().clearMemoryCache();
            }
        } catch (Throwable e) {
            LogUtil.e(e);
        }
        System.gc();
    }
}
