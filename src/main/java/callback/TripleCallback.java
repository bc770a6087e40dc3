package callback;

/**
 * A result made of three values, handed back from a picker dialog.
 */
public abstract class TripleCallback<A, B, C> {
    public abstract void onResult(A first, B second, C third);
}
