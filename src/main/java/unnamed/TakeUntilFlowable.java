/*
 * Mirrors the source Flowable until a second Publisher emits an item or terminates, then cancels
 * the source and ends downstream, with an error if that other Publisher failed. The main
 * subscriber is the downstream Subscription and owns an inner subscriber for the other Publisher.
 * Both feed the same downstream through HalfSerializer, using the main subscriber's counter and a
 * shared AtomicThrowable. This keeps onNext and a terminal signal from different threads from
 * overlapping and lets only one terminal event out. Each side cancels the other when it
 * terminates.
 */
package unnamed;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.internal.util.AtomicThrowable;
import io.reactivex.internal.util.HalfSerializer;
import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class TakeUntilFlowable<T, U> extends AbstractFlowableWithUpstream<T, T> {
    final Publisher<? extends U> other;

    public TakeUntilFlowable(Flowable<T> source, Publisher<? extends U> other) {
        super(source);
        this.other = other;
    }

    @Override
    protected void subscribeActual(Subscriber<? super T> child) {
        TakeUntilMainSubscriber<T> parent = new TakeUntilMainSubscriber<T>(child);
        // Downstream gets its Subscription before either source is subscribed, so it can request
        // or cancel from the start.
        child.onSubscribe(parent);

        // The other Publisher is subscribed first. If it signals synchronously, the upstream slot
        // is already cancelled, so the main source's subscription is cancelled on arrival and no
        // item passes.
        other.subscribe(parent.otherSubscriber);

        source.subscribe(parent);
    }

    static final class TakeUntilMainSubscriber<T> extends AtomicInteger implements FlowableSubscriber<T>, Subscription {

        private static final long serialVersionUID = -4945480365982832967L;
        final Subscriber<? super T> downstream;

        final AtomicReference<Subscription> upstream;

        /**
         * Holds demand requested before the source's Subscription arrives. deferredSetOnce
         * forwards it once that Subscription is set, and deferredRequest then passes new requests
         * straight through.
         */
        final AtomicLong requested;

        final TakeUntilOtherSubscriber otherSubscriber;

        /**
         * Keeps the first error, so a later terminal signal from the other side does not produce a
         * second onError.
         */
        final AtomicThrowable errors;

        TakeUntilMainSubscriber(Subscriber<? super T> child) {
            this.downstream = child;
            this.requested = new AtomicLong();
            this.upstream = new AtomicReference<Subscription>();
            this.otherSubscriber = new TakeUntilOtherSubscriber();
            this.errors = new AtomicThrowable();
        }

        @Override
        public void onSubscribe(Subscription s) {
            SubscriptionHelper.deferredSetOnce(upstream, requested, s);
        }

        @Override
        public void onNext(T t) {
            HalfSerializer.onNext(downstream, t, this, errors);
        }

        @Override
        public void onError(Throwable e) {
            SubscriptionHelper.cancel(otherSubscriber);
            HalfSerializer.onError(downstream, e, this, errors);
        }

        @Override
        public void onComplete() {
            SubscriptionHelper.cancel(otherSubscriber);
            HalfSerializer.onComplete(downstream, this, errors);
        }

        @Override
        public void request(long n) {
            SubscriptionHelper.deferredRequest(upstream, requested, n);
        }

        @Override
        public void cancel() {
            SubscriptionHelper.cancel(upstream);
            SubscriptionHelper.cancel(otherSubscriber);
        }

        // Completes the main sequence as soon as the other source signals.
        final class TakeUntilOtherSubscriber extends AtomicReference<Subscription> implements FlowableSubscriber<Object> {

            private static final long serialVersionUID = -3592821756711087922L;

            @Override
            public void onSubscribe(Subscription s) {
                // Requests Long.MAX_VALUE, so the other Publisher may emit freely.
                SubscriptionHelper.setOnce(this, s, Long.MAX_VALUE);
            }

            @Override
            public void onNext(Object t) {
                // Cancels before completing so the other Publisher sends nothing more.
                SubscriptionHelper.cancel(this);
                onComplete();
            }

            @Override
            public void onError(Throwable t) {
                SubscriptionHelper.cancel(upstream);
                HalfSerializer.onError(downstream, t, TakeUntilMainSubscriber.this, errors);
            }

            @Override
            public void onComplete() {
                SubscriptionHelper.cancel(upstream);
                HalfSerializer.onComplete(downstream, TakeUntilMainSubscriber.this, errors);
            }
        }
    }
}
