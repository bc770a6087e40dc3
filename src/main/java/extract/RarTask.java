package extract;

import decorder.scapDec.UnRar;

import org.test.flashtest.util.LogUtil;

/**
 * The RAR job of SevenZipTask, over UnRar (junrar); events go to UnRar's listeners.
 */
public class RarTask extends SevenZipTask {

    public int extract(long[] indices) {
        return run(indices, password);
    }

    public int list() {
        return run(new long[0], password);
    }

    @Override
    protected int run(long[] indices, String password) {
        try {
            return UnRar.extract(archive.getAbsolutePath(), outputPath, password, indices);
        } catch (Exception e) {
            LogUtil.e(e);
            return 2;
        }
    }
}
