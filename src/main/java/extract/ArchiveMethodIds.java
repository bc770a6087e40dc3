package extract;

/**
 * The method ids that tell the 7-Zip task which format to open. The served decoders behind
 * SevenZipTask find the format from the file itself, so the ids only keep the callers' choice.
 */
public class ArchiveMethodIds {
    public static final int DEFAULT_METHOD = 0;
    public static final int RAR_METHOD = 3;
    public static final int TYPE_86_METHOD = 7;
}
