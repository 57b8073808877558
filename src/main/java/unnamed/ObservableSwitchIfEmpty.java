/*
 * Passes a source Flowable's items through and, if the source completes without emitting,
 * subscribes the same observer to a fallback publisher instead. Downstream holds a
 * SubscriptionArbiter. Each onSubscribe, first from the source and later from the fallback, hands
 * its subscription to that arbiter.
 */
package unnamed;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.internal.subscriptions.SubscriptionArbiter;
import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

/**
 * If the upstream reactive source is empty, switch to a fallback
 * reactive source.
 *
 * @param <T> the value type of the flows
 */
public final class ObservableSwitchIfEmpty<T> extends AbstractFlowableWithUpstream<T, T> {

    final Publisher<? extends T> fallback;

    public ObservableSwitchIfEmpty(Flowable<T> source, Publisher<? extends T> fallback) {
        super(source);
        this.fallback = fallback;
    }

    @Override
    protected void subscribeActual(Subscriber<? super T> downstream) {

        SwitchIfEmptyObserver<T> parent = new SwitchIfEmptyObserver<>(downstream, fallback);
        // Downstream only ever sees the arbiter; the subscriptions of both the source and the
        // fallback reach it through onSubscribe.
        downstream.onSubscribe(parent.arbiter);

        source.subscribe(parent);
    }

    static final class SwitchIfEmptyObserver<T> implements FlowableSubscriber<T> {

        final Subscriber<? super T> downstream;

        final Publisher<? extends T> fallback;

        final SubscriptionArbiter arbiter;

        /**
         * True until the first item arrives; it is also cleared on switching, so the fallback's
         * completion ends the stream even when the fallback is empty too.
         */
        boolean empty;

        SwitchIfEmptyObserver(Subscriber<? super T> downstream, Publisher<? extends T> fallback) {
            this.downstream = downstream;
            this.fallback = fallback;
            this.empty = true;
            this.arbiter = new SubscriptionArbiter(false);
        }

        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
        }

        @Override
        public void onNext(T t) {
            if (empty) {
                empty = false;
            }
            downstream.onNext(t);
        }

        @Override
        public void onSubscribe(Subscription s) {
            arbiter.setSubscription(s);
        }

        @Override
        public void onComplete() {
            if (empty) {
                empty = false;
                // Reuses this observer for the fallback, so its items, error and completion reach
                // the same downstream.
                fallback.subscribe(this);
            } else {
                downstream.onComplete();
            }
        }
    }

}
