package decorder.scapDec.convertFormat;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.test.flashtest.util.LogUtil;

public class NativeUtil {
    private static final String TAG = "NativeUtil";

    /**
     * Installs a native library by copying the file at the given source path
     * to the given destination path.
     *
     * @param context      the current context
     * @param resourceName the path of the file from which to copy the bytes
     * @param name         the destination path
     * @throws IOException if exceptions are encountered
     */
    public static void installLibrary(Context context, String resourceName, String name)
            throws IOException {
        LogUtil.d(TAG, "Install Native Library from " + resourceName + " to " + name);
        byte[] buf = new byte[1024];
        int r;
        InputStream in = new FileInputStream(resourceName);
        OutputStream out = null;
        try {
            out = new FileOutputStream(name);
            while ((r = in.read(buf)) != -1) {
                out.write(buf, 0, r);
            }
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } finally {
                in.close();
            }
        }
    }
}
