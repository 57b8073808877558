/*
 * Wraps a Callable as a single-item Flowable that invokes it once per subscriber, at subscribe
 * time. A null result, or an exception from the Callable, becomes onError. It also exposes the
 * same null check through call() for direct use.
 */
package unnamed;

import io.reactivex.Flowable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.subscriptions.DeferredScalarSubscription;
import org.reactivestreams.Subscriber;
import java.util.concurrent.Callable;

public final class CallablePublisher<T> extends Flowable<T> implements Callable<T> {

    final Callable<? extends T> callable;

    public CallablePublisher(Callable<? extends T> callable) {
        this.callable = callable;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T call() throws Exception {
        return ObjectHelper.requireNonNull(((Callable<T>)callable).call(), "The callable returned a null value");
    }

    @Override
    public void subscribeActual(Subscriber<? super T> downstream) {
        DeferredScalarSubscription<T> subscription = new DeferredScalarSubscription<T>(downstream);
        // Giving the downstream its Subscription before calling the Callable lets it cancel or
        // request while the value is being computed.
        downstream.onSubscribe(subscription);
        T value;
        try {
            value = ObjectHelper.requireNonNull(callable.call(), "The callable returned a null value");
        } catch (Throwable ex) {
            Exceptions.throwIfFatal(ex);
            downstream.onError(ex);
            return;
        }
        // DeferredScalarSubscription holds the value until the downstream has requested, then
        // emits it and completes.
        subscription.complete(value);
    }
}
