/*
 * Intents for taking a picture into a file and for cropping one picture file into another. The
 * camera is another app, so it gets the output file as a content Uri with write access; the crop
 * screen is the app's own.
 */
package org.test.flashtest.util;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.yalantis.ucrop.UCrop;

import org.test.flashtest.ImageViewerApp;

import java.io.File;

public class Intentx {

    public static Intent cropFromFile(File src, File out) {
        return UCrop.of(Uri.fromFile(src), Uri.fromFile(out)).getIntent(ImageViewerApp.getInstance());
    }

    public static Intent takePhotoFromFile(File out) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Urix.fromFile(out, intent));
        return intent;
    }
}
