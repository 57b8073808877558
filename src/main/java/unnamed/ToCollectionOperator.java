/*
 * Collects every item of a Flowable into a collection that supplier makes for each subscriber, and
 * emits that collection once, when the source completes. If supplier throws or returns null, the
 * subscriber gets the error through an empty subscription and the source is never subscribed.
 * ToCollectionSubscriber is both the upstream subscriber and the downstream Subscription.
 * DeferredScalarSubscription holds the collection as value and delivers it once the source has
 * completed and downstream has requested.
 */
package unnamed;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.subscriptions.DeferredScalarSubscription;
import io.reactivex.internal.subscriptions.EmptySubscription;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import java.util.Collection;
import java.util.concurrent.Callable;

public final class ToCollectionOperator<T, U extends Collection<? super T>> extends AbstractFlowableWithUpstream<T, U> {

    final Callable<U> supplier;

    public ToCollectionOperator(Flowable<T> source, Callable<U> supplier) {
        super(source);
        this.supplier = supplier;
    }

    @Override
    protected void subscribeActual(Subscriber<? super U> s) {
        U coll;

        try {
            coll = ObjectHelper.requireNonNull(supplier.call(), "The collectionSupplier returned a null collection. Null values are generally not allowed in 2.x operators and sources.");
        } catch (Throwable t) {
            // Fatal errors are rethrown; others are signalled to s as onSubscribe followed by
            // onError.
            Exceptions.throwIfFatal(t);
            EmptySubscription.error(t, s);
            return;
        }

        source.subscribe(new ToCollectionSubscriber<>(s, coll));
    }

    static final class ToCollectionSubscriber<T, U extends Collection<? super T>>
            extends DeferredScalarSubscription<U>
            implements FlowableSubscriber<T>, Subscription {

        private static final long serialVersionUID = -8134157938864266736L;

        Subscription upstream;

        ToCollectionSubscriber(Subscriber<? super U> actual, U collection) {
            super(actual);
            this.value = collection;
        }

        @Override
        public void onSubscribe(Subscription s) {
            if (SubscriptionHelper.validate(this.upstream, s)) {
                this.upstream = s;

                downstream.onSubscribe(this);

                // Every item is needed before the single result exists, so the source is asked for
                // all of them at once.
                s.request(Long.MAX_VALUE);
            }
        }

        @Override
        public void onNext(T t) {
            Collection<T> c = (Collection<T>) value;
            // value is null after onError, so items arriving afterwards are dropped.
            if (c != null) {
                c.add(t);
            }
        }

        @Override
        public void onError(Throwable t) {
            value = null;
            downstream.onError(t);
        }

        @Override
        public void onComplete() {
            complete(value);
        }

        @Override
        public void cancel() {
            super.cancel();
            upstream.cancel();
        }
    }

}
