package unnamed;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * {@link Provider} that calls its delegate only once and returns the cached result on every
 * later call of {@link #get()}.
 */
public final class LazyProvider<T extends Object> implements Provider<T> {
    /**
     * A sentinel distinct from null, so a null result is cached as well.
     */
    private static final Object UNINITIALIZED = new Object();

    /**
     * Set to null once the instance has been cached.
     */
    private volatile Provider<T> delegate;

    // the cached instance, or UNINITIALIZED until the delegate has been called
    private volatile Object instance = UNINITIALIZED;

    private LazyProvider(Provider<T> delegate) {
        this.delegate = delegate;
    }

    /**
     * Wraps the given provider in a LazyProvider, unless it already is a LazyProvider or a
     * DoubleCheck, in which case it is returned as it is.
     *
     * @param <P> type of the provider
     * @param <T> the type provided
     * @param provider the provider to wrap
     *
     * @return the wrapped provider, or the given one if it is already wrapped
     */
    public static <P extends Provider<T>, T extends Object> Provider<T> wrap(final P provider) {
        // Already-caching providers are returned as they are to avoid wrapping twice.
        if (!(provider instanceof LazyProvider) && !(provider instanceof DoubleCheck)) {
            return new LazyProvider<>(Preconditions.checkNotNull(provider));
        }
        return provider;
    }

    @Override
    public T get() {
        Object cachedOrNullObj = instance;
        if (cachedOrNullObj == UNINITIALIZED) {
            Provider<T> providerOrNull = delegate;
            // A null delegate means another thread has cached the instance since the first read.
            // It wrote instance before clearing delegate, so this re-read sees the cached value.
            if (providerOrNull == null) {
                cachedOrNullObj = instance;
            } else {
                // There is no lock, so threads that both see UNINITIALIZED may each call the
                // delegate. Each returns its own result, and the last write stays cached.
                cachedOrNullObj = providerOrNull.get();
                // instance must be written before delegate is cleared, or the re-read above could
                // return UNINITIALIZED.
                instance = cachedOrNullObj;

                delegate = null; // the instance is cached: the delegate is no longer needed
            }
        }
        return (T) cachedOrNullObj;
    }
}
