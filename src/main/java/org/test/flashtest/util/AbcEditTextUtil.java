/*
 * Opens the app's text editor (com.dalvero.myedit.MyEditActivity): with a file, on that file with
 * its encoding detected; without, on the documents left open last time. openTextFileByIntent hands
 * a text file to another app instead.
 */
package org.test.flashtest.util;

import android.app.Activity;
import android.content.Intent;

import com.dalvero.myedit.MyEditActivity;

import java.io.File;

public class AbcEditTextUtil {

    public static void openTextEditor(Activity activity) {
        activity.startActivity(new Intent(activity, MyEditActivity.class));
    }

    public static void openTextEditor(Activity activity, File file) {
        activity.startActivity(MyEditActivity.Companion.createIntent(activity, file.getAbsolutePath(), "auto", false));
    }

    public static void openTextFileByIntent(Activity activity, File file) {
        Util.startTxtViewer(activity, file, false);
    }
}
