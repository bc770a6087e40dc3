package org.test.flashtest.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Serializable objects kept in a named file of the app's cache folder, e.g. to hand a list to a
 * service that an Intent could not carry.
 */
public class CacheUtils {

    public static void saveObjects(Context context, String name, Object[] objects) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getCacheDir(), name)))) {
            out.writeObject(objects);
        }
    }

    public static Object[] loadObjects(Context context, String name) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(context.getCacheDir(), name)))) {
            return (Object[]) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }
}
