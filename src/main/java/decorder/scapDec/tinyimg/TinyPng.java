/*
 * Bridges to native routines in the tinyPng library, which the static initializer loads once. A
 * load failure is logged, shown as a toast posted to the application handler, and recorded in a
 * shared static flag. After that, both executeTask overloads return false without touching the
 * native methods.
 */
package decorder.scapDec.tinyimg;

import android.widget.Toast;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

public class TinyPng {

    static {  
        try {
            System.loadLibrary("tinyPng");//libtinyPng.so
        } catch (final UnsatisfiedLinkError e) {
            gLoadLibFail = true;
            LogUtil.e(e);
            ImageViewerApp.instance.handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String msg = ImageViewerApp.instance.getString(R.string.error_failed_to_load_tinypng_so);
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
     * Declared without an initializer, so the true assigned during static initialization is kept;
     * false means loading succeeded.
     */
    private static boolean gLoadLibFail;

    public boolean executeTask(String src, String dst) {
        if (!gLoadLibFail) {
            return execute(src, dst);
        } else {
            return false;
        }
    }

    public native boolean execute(String src, String dstPath);

    /**
     * Uses the same flag guard as the path-based overload, passing the descriptor and destination
     * path to execute2.
     */
    public boolean executeTask(int fd,   String dstPath) {
          if (!gLoadLibFail) {
            return execute2(fd,dstPath);
        } else {
            return false;
        }
    }

    public native boolean execute2(int fd ,  String dstPath);

}
