/*
 * Stand-in for the native EGG/ALZ task: no served package reads these formats, so, like UnEgg,
 * it opens nothing. init fails when UnEgg cannot list the archive (always), and test and extract
 * report failure.
 */
package egg;

import decorder.scapDec.UnEgg;

import java.io.File;

public class EggTask {
    public String outputPath;
    public String password;
    public boolean init(File archive) {
        return archive != null && UnEgg.getFileInfoListTask(archive.getAbsolutePath()) != null;
    }

    public boolean test(int[] result) {
        return false;
    }

    public boolean extract(int[] result, long[] indices) {
        return false;
    }
}
