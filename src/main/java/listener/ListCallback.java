package listener;

/**
 * A list of results handed back from a search task.
 */
public interface ListCallback<T> {
    void onResult(T list);
}
