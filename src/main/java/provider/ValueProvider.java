package provider;

/**
 * Supplies a value on demand (a provider of dependency injection).
 */
public interface ValueProvider {
    Object get();
}
