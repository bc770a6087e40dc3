package extract;

import decorder.scapDec.Un7Zip;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

import java.io.File;

/**
 * One 7-Zip job on an archive (7z, zip) over Un7Zip: list it, extract some entries by their
 * listing index, or test it by extracting it whole into outputPath. Results are Un7Zip's codes
 * (0 done, 20 password, 255 cancelled); any other failure gives 2. Events go to Un7Zip's listeners.
 */
public class SevenZipTask {
    public String outputPath;
    public String password = "";
    public String enteredPassword = "";
    public boolean encrypted;
    protected File archive;

    public boolean init(File archive) {
        this.archive = archive;
        return archive != null && archive.isFile();
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public int list(String password) {
        return run(new long[0], password);
    }

    public int listWithMethod(int method, String password) {
        return run(new long[0], password);
    }

    public int extract(long[] indices, int method, String password) {
        return run(indices, password);
    }

    public int test() {
        return run(null, StringUtils.isNotNull(password) ? password : enteredPassword);
    }

    protected int run(long[] indices, String password) {
        try {
            return Un7Zip.extract(archive.getAbsolutePath(), outputPath, password, indices);
        } catch (Exception e) {
            LogUtil.e(e);
            return 2;
        }
    }
}
