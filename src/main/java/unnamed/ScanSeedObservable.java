package unnamed;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.BiFunction;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.internal.functions.ObjectHelper;
import org.reactivestreams.Publisher;
import java.util.concurrent.Callable;

/**
 * Reduces a reactive source with an accumulator function, starting from a seed
 * obtained from the supplier for each subscriber, and emits a single result.
 *
 * @param <T> the value type of the sequence
 * @param <R> the result of the accumulated value
 */
public final class ScanSeedObservable<T, R> extends Single<R> {

    final Publisher<T> source;

    final Callable<R> seedSupplier;

    final BiFunction<R, ? super T, R> accumulator;

    public ScanSeedObservable(Publisher<T> source, Callable<R> seedSupplier, BiFunction<R, ? super T, R> accumulator) {
        this.source = source;
        this.seedSupplier = seedSupplier;
        this.accumulator = accumulator;
    }

    /**
     * A new seed is fetched for each subscriber, so separate subscribers never share one
     * accumulated value.
     */
    @Override
    protected void subscribeActual(SingleObserver<? super R> observer) {

        R r;

        // If getting the seed fails, this returns before the source is ever subscribed.
        try {
            r = ObjectHelper.requireNonNull(seedSupplier.call(), "The seedSupplier returned a null value");
        } catch (Throwable e) {
            Exceptions.throwIfFatal(e);
            EmptyDisposable.error(e, observer);
            return;
        }

        source.subscribe(new ReduceSeedSingle.ReduceSeedSubscriber<>(observer, accumulator, r));
    }

}
