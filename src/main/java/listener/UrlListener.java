package listener;

/**
 * Receives the address a page reader found ("" when it found none).
 */
public interface UrlListener {
    void onUrlRead(String url);
}
