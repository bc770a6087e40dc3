package zipmodel;

import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

/**
 * Zip parameters as the app gives them: method 0 store / 8 deflate, level 0..9 (zip4j's
 * ZipParameters with its enums).
 */
public class ZipOptions extends ZipParameters {

    public void setCompressionMethod(int method) {
        setCompressionMethod(method == 0 ? CompressionMethod.STORE : CompressionMethod.DEFLATE);
    }

    public void setCompressionLevel(int level) {
        for (CompressionLevel l : CompressionLevel.values()) {
            if (l.getLevel() == level) {
                setCompressionLevel(l);
            }
        }
    }
}
