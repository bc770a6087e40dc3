package org.test.flashtest.browser.dialog;

import android.app.Activity;

import callback.ResultCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * Renames several folders to one base name with a running number: "trip" makes trip_001,
 * trip_002, ... (see BatchFileRenameDialog).
 */
public class BatchFileRenameDialog2 {
    public static void show(Activity activity, String title, ArrayList<File> folders, ResultCallback<Boolean> callback) {
        BatchFileRenameDialog.ask(activity, title, folders, false, callback);
    }
}
