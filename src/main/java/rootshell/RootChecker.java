package rootshell;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Asks the device's su whether root is granted: it starts su, runs "id" in it and waits for it to
 * end.
 */
public class RootChecker {

    /**
     * True when su runs and ends with exit value 0; when full, its "id" must also report uid 0.
     * A missing su or a refusal is false.
     */
    public static boolean hasRootAccess(boolean full) {
        Process su = null;
        try {
            su = Runtime.getRuntime().exec("su");
            OutputStream os = su.getOutputStream();
            os.write("id\nexit\n".getBytes());
            os.flush();
            os.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream is = su.getInputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return su.waitFor() == 0 && (!full || out.toString().contains("uid=0"));
        } catch (Exception e) {
            return false;
        } finally {
            if (su != null) {
                su.destroy();
            }
        }
    }
}
