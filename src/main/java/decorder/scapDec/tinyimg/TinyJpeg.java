/*
 * Bridges to native routines in the tinyJpeg library. The static initializer tries to load it
 * once. On failure it logs the error, posts a toast and sets a shared static flag. Both
 * executeTask overloads check that flag first, and when loading failed they return RESULT_ERROR
 * instead of calling the native methods.
 */
package decorder.scapDec.tinyimg;

import android.widget.Toast;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

public class TinyJpeg {

    /**
     * Returned by both executeTask overloads when the native library could not be loaded.
     */
    public static final int RESULT_ERROR = -1;

    static {
        try {
            System.loadLibrary("tinyJpeg"); // libtinyJpeg.so
        } catch (final UnsatisfiedLinkError e) {
            gLoadLibFail = true;
            LogUtil.e(e);
            // Posting through the application handler runs the toast on that handler's thread
            // rather than on whichever thread triggered class loading; on x86 CPUs the message
            // gets an extra line.
            ImageViewerApp.instance.handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String msg = ImageViewerApp.instance.getString(R.string.error_failed_to_load_tinyjpeg_so);
                        if (Util.isX86Cpu()) msg += "\n" + ImageViewerApp.instance.getString(R.string.error_not_support_x86_7zip_so);
                        ToastUtil.show(ImageViewerApp.instance, msg, Toast.LENGTH_SHORT);
                    } catch (Exception ex) {
                        LogUtil.e(ex);
                    }
                }
            });
            String msg = "";
            if (e.getMessage() != null) msg = e.getMessage();
            Exception ex = new Exception(msg);
        }
    }
    /**
     * This field has no initializer, so the true assigned by the static block above is kept; false
     * means the library loaded.
     */
    private static boolean gLoadLibFail;

    public int executeTask(String src_mime, String dstPath, int quality) {
        if (!gLoadLibFail) {
            return execute(src_mime, dstPath, quality);
        } else {
            return RESULT_ERROR;
        }
    }

    public native int execute(String src_mime, String dstPath, int quality);

    public int executeTask(int fd, String dstPath, int quality) {
        if (!gLoadLibFail) {
            // Passes an empty string for the MIME argument and hands the descriptor to execute2
            // along with destination and quality.
            return execute2("", dstPath, fd, quality);//src_mime
        } else {
            return RESULT_ERROR;
        }
    }
    public native int execute2(String src_mime, String dstPath, int fd, int quality);
}
