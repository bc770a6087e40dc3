package listener;

/**
 * One result handed back from a popup, a dialog or a loader.
 */
public interface FileCaptureCallback<T> {
    void onResult(T result);
}
