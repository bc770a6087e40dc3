/*
 * Caches the result of a provider using double-checked locking. get reads the volatile instance
 * without a lock and enters the synchronized block only while it still holds the UNINITIALIZED
 * sentinel. Because the sentinel is a private object, a null result is cached like any other.
 * resolve handles a delegate that re-enters get on the same object during its own call.
 */
package app.inject;

import provider.ValueProvider;

/**
 * Wraps a provider so that it is invoked at most once and its result is cached.
 */
public final class DoubleCheck implements ValueProvider {
	private static final Object UNINITIALIZED = new Object();

	private volatile ValueProvider delegate;
	/**
	 * Declared volatile so the first, unlocked read in get sees a value that another thread has
	 * fully published.
	 */
	private volatile Object instance = UNINITIALIZED;

	private DoubleCheck(ValueProvider delegate) {
		this.delegate = delegate;
	}

	/**
	 * Wraps the given provider; a provider that already is a {@code DoubleCheck} is returned unchanged.
	 */
	public static ValueProvider of(ValueProvider provider) {
		ProviderChecks.checkNotNull(provider);
		if (provider instanceof DoubleCheck) {
			return provider;
		}
		return new DoubleCheck(provider);
	}

	/**
	 * Returns {@code newInstance} if {@code instance} is not yet initialized. If it is initialized
	 * with a different object, a circular dependency is assumed and an error is thrown.
	 */
	public static Object resolve(Object instance, Object newInstance) {
		if (instance == UNINITIALIZED) {
			return newInstance;
		}
		if (instance != newInstance) {
			throw new IllegalStateException("Scoped provider was invoked recursively returning "
					+ "different results: " + instance + " & " + newInstance + ". "
					+ "This is likely due to a circular dependency.");
		}
		return instance;
	}

	@Override
	public Object get() {
		Object result = instance;
		if (result == UNINITIALIZED) {
			synchronized (this) {
				// Read again under the lock because another thread may have stored the value
				// between the first check and taking the lock.
				result = instance;
				if (result == UNINITIALIZED) {
					result = delegate.get();
					// A recursive get from inside delegate.get() may already have stored a value.
					// resolve then keeps it if it is the same object and throws otherwise.
					instance = resolve(instance, result);
					// The delegate is not called again.
					delegate = null;
				}
			}
		}
		return result;
	}
}
