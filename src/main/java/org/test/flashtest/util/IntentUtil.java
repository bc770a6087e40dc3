package org.test.flashtest.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Lists too long for an Intent travel through a file in the cache folder: the sender writes it
 * under a name, the started screen reads it by that name.
 */
public class IntentUtil {
    public static void writeStringArrayForIntent(Context context, String name, String[] values) throws IOException {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(context.getCacheDir(), name)), StandardCharsets.UTF_8)) {
            for (String v : values) {
                w.write(v);
                w.write('\n');
            }
        }
    }

    public static String[] readStringArrayForIntent(Context context, String name) throws IOException {
        ArrayList<String> values = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(new File(context.getCacheDir(), name)), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                values.add(line);
            }
        }
        return values.toArray(new String[0]);
    }
}
