package app.inject;

/**
 * Argument checks of the providers.
 */
public final class ProviderChecks {
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
