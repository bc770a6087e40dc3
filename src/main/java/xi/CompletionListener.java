package xi;

/**
 * Told when the user has gone through a tutorial to its end.
 */
public interface CompletionListener {
    void onComplete();
}
