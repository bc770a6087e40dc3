package callback;

/**
 * A result made of two values, handed back from a dialog or a background task.
 */
public abstract class PairCallback<A, B> {
    public abstract void onResult(A first, B second);
}
