/*
 * Checks that the application Robolectric builds from the manifest is ImageViewerApp's static
 * instance, which is also kept as appContext, and that starting it has already set up the
 * ImageLoader singleton.
 */
package org.test.flashtest;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import imageloader.ImageLoader;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerAppTest {

    @Test
    public void manifestApplicationStartsWithItsImageLoader() {
        assertSame(RuntimeEnvironment.getApplication(), ImageViewerApp.getInstance());
        assertSame(ImageViewerApp.instance, ImageViewerApp.appContext);
        assertTrue(ImageLoader.getInstance().isInited());
    }
}
