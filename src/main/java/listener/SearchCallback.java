package listener;

/**
 * The end of a search that yields two results, such as a list and a map built with it.
 */
public interface SearchCallback {
    void onComplete(Object result, Object arg1);
}
