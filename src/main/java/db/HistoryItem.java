package db;

/**
 * One entry of the comic reading history: the opened path and when it was opened last.
 */
public class HistoryItem {
    public final String path;
    public final long time;

    public HistoryItem(String path, long time) {
        this.path = path;
        this.time = time;
    }
}
