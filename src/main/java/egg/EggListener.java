package egg;

/**
 * Events of an ALZ/EGG extraction by UnEgg (which reports the format as unsupported and so sends
 * none).
 */
public interface EggListener {
    void onWrite(int bytes);

    void onFileStart(String relPath);

    void onFileEnd(String relPath);
}
