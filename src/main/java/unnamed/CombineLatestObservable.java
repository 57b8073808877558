/*
 * Emits one combined value for each item from a main Flowable, paired with the most recent value
 * from each of a set of other publishers. subscribeActual gathers the other publishers, gives
 * downstream a coordinator, subscribes one inner subscriber per publisher and subscribes the main
 * source last. Inner subscribers only store their latest value in a shared array, and main items
 * drive all output. An item that arrives before every other publisher has emitted is dropped and
 * replaced by a request for one more. A terminal event from any side ends the whole stream,
 * serialized against onNext through HalfSerializer.
 */
package unnamed;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.fuseable.ConditionalSubscriber;
import io.reactivex.internal.operators.flowable.FlowableMap;
import io.reactivex.internal.subscriptions.EmptySubscription;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.internal.util.AtomicThrowable;
import io.reactivex.internal.util.HalfSerializer;
import io.reactivex.plugins.RxJavaPlugins;
import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class CombineLatestObservable<T, R> extends AbstractFlowableWithUpstream<T, R> {

    @Nullable
    final Publisher<?>[] sources;
    @Nullable
    final Iterable<? extends Publisher<?>> sourcesIterable;

    final Function<? super Object[], R> combiner;

    public CombineLatestObservable(@NonNull Flowable<T> source,
                                   @NonNull Publisher<?>[] sources, Function<? super Object[], R> combiner) {
        super(source);
        this.sources = sources;
        this.sourcesIterable = null;
        this.combiner = combiner;
    }

    public CombineLatestObservable(@NonNull Flowable<T> source,
                                   @NonNull Iterable<? extends Publisher<?>> sourcesIterable,
                                   @NonNull Function<? super Object[], R> combiner) {
        super(source);
        this.sources = null;
        this.sourcesIterable = sourcesIterable;
        this.combiner = combiner;
    }

    @Override
    protected void subscribeActual(Subscriber<? super R> downstream) {
        Publisher<?>[] srcs = sources;
        int count;

        // The iterable form is copied into an array that starts at eight entries and grows by half
        // when full, so 8 becomes 12 and then 18.
        if (srcs == null) {
            srcs = new Publisher[8];
            count = 0;
            try {
                for (Publisher<?> p : sourcesIterable) {
                    if (count == srcs.length) {
                        srcs = Arrays.copyOf(srcs, count + (count >> 1));
                    }
                    srcs[count++] = p;
                }
            } catch (Throwable e) {
                Exceptions.throwIfFatal(e);
                EmptySubscription.error(e, downstream);
                return;
            }
        } else {
            count = srcs.length;
        }

        // With no other publishers, each main item goes straight to the combiner as a one-element
        // array.
        if (count == 0) {
            new FlowableMap<>(source, new CombinerMapper())
                    .subscribe(downstream);
            return;
        }

        CombineLatestCoordinator<T, R> coordinator =
                new CombineLatestCoordinator<>(downstream, combiner, count);

        // Order matters: downstream gets the coordinator first, the other publishers are
        // subscribed next so they can supply values early, and the main source is subscribed last.
        downstream.onSubscribe(coordinator);

        coordinator.subscribe(srcs, count);

        source.subscribe(coordinator);
    }

    final class CombinerMapper implements Function<T, R> {
        @Override
        public R apply(T t) throws Exception {
            return ObjectHelper.requireNonNull(combiner.apply(new Object[] { t }),
                    "The combiner returned a null value");
        }
    }

    /**
     * Serves both as the downstream Subscription and as the main source's subscriber; the
     * AtomicInteger it extends is the work counter HalfSerializer uses to keep onNext and terminal
     * signals from overlapping.
     */
    static final class CombineLatestCoordinator<T, R>
            extends AtomicInteger
            implements ConditionalSubscriber<T>, Subscription {

        private static final long serialVersionUID = 1577321883966341961L;
        final Subscriber<? super R> downstream;

        final Function<? super Object[], R> combiner;

        final CombineLatestInner[] subscribers;
        /**
         * Slot i holds the latest value from the inner subscriber with index i, and a null entry
         * means that publisher has not emitted yet.
         */
        final AtomicReferenceArray<Object> latest;
        /**
         * Requests that downstream makes before the main source subscribes are held in requested
         * and forwarded once the subscription arrives.
         */
        final AtomicReference<Subscription> upstream;
        final AtomicLong requested;
        final AtomicThrowable errors;

        volatile boolean done;

        CombineLatestCoordinator(Subscriber<? super R> downstream, Function<? super Object[], R> combiner, int count) {
            this.downstream = downstream;
            this.combiner = combiner;
            CombineLatestInner[] as = new CombineLatestInner[count];
            for (int i = 0; i < count; i++) {
                as[i] = new CombineLatestInner(this, i);
            }
            this.subscribers = as;
            this.latest = new AtomicReferenceArray<>(count);
            this.upstream = new AtomicReference<>();
            this.requested = new AtomicLong();
            this.errors = new AtomicThrowable();
        }

        void subscribe(Publisher<?>[] sources, int n) {
            CombineLatestInner[] as = subscribers;
            AtomicReference<Subscription> upstream = this.upstream;
            for (int i = 0; i < n; i++) {
                // Stops subscribing further publishers if downstream cancelled during this loop.
                if (upstream.get() == SubscriptionHelper.CANCELLED) {
                    return;
                }
                sources[i].subscribe(as[i]);
            }
        }


        @Override
        public void onSubscribe(Subscription s) {
            SubscriptionHelper.deferredSetOnce(upstream, requested, s);
        }

        @Override
        public void onNext(T t) {
            // A dropped item still used up one unit of demand, so one more is requested unless the
            // stream has ended.
            if (!tryOnNext(t)) {
                if (!done) {
                    upstream.get().request(1);
                }
            }
        }

        @Override
        public boolean tryOnNext(T t) {
            if (done) {
                return false;
            }

            AtomicReferenceArray<Object> array = latest;
            int n = array.length();

            // Index 0 holds the main item and index i+1 the latest value of publisher i; with two
            // other publishers whose latest values are a and b, the combiner receives [t, a, b].
            Object[] actual = new Object[n + 1];

            actual[0] = t;

            for (int i = 0; i < n; i++) {
                Object o = array.get(i);
                if (o == null) {
                    return false;
                }
                actual[i + 1] = o;
            }

            R v;

            try {
                v = ObjectHelper.requireNonNull(combiner.apply(actual), "The combiner returned a null value");
            } catch (Throwable e) {
                Exceptions.throwIfFatal(e);
                cancel();
                onError(e);
                return false;
            }

            HalfSerializer.onNext(downstream, v, this, errors);

            return true;
        }

        @Override
        public void onError(Throwable e) {
            // An error after termination can no longer reach downstream, so it goes to the global
            // error handler.
            if (done) {
                RxJavaPlugins.onError(e);
                return;
            }
            done = true;
            // Passing -1 matches no index, so every inner subscriber is disposed.
            cancelOthers(-1);
            HalfSerializer.onError(downstream, e, this, errors);
        }

        @Override
        public void onComplete() {
            if (done) {
                return;
            }

            done = true;
            cancelOthers(-1);
            HalfSerializer.onComplete(downstream, this, errors);
        }

        @Override
        public void request(long n) {
            SubscriptionHelper.deferredRequest(upstream, requested, n);
        }

        @Override
        public void cancel() {
            SubscriptionHelper.cancel(upstream);
            for (CombineLatestInner inner : subscribers) {
                inner.dispose();
            }
        }

        void innerValue(int index, Object o) {
            latest.set(index, o);
        }

        /**
         * An inner that completes without emitting leaves its slot empty for good, so no further
         * output is possible and the stream completes; one that did emit keeps its last value in
         * use.
         */
        void innerComplete(int index, boolean nonEmpty) {
            if (!nonEmpty) {
                done = true;
                SubscriptionHelper.cancel(upstream);
                cancelOthers(index);
                HalfSerializer.onComplete(downstream, this, errors);
            }
        }

        /**
         * cancelOthers skips the failing inner, which has already terminated.
         */
        void innerError(int index, Throwable e) {
            done = true;
            SubscriptionHelper.cancel(upstream);
            cancelOthers(index);
            HalfSerializer.onError(downstream, e, this, errors);
        }

        void cancelOthers(int index) {
            CombineLatestInner[] as = subscribers;
            for (int i = 0, n = as.length; i < n; i++) {
                if (i != index) {
                    as[i].dispose();
                }
            }
        }
    }

    /**
     * Keeps its own subscription in the inherited reference so that dispose can cancel it.
     */
    static final class CombineLatestInner
            extends AtomicReference<Subscription>
            implements FlowableSubscriber<Object> {

        private static final long serialVersionUID = 3256684027868224024L;
        final CombineLatestCoordinator<?, ?> parent;
        final int index;

        /**
         * Set when the first value arrives, and read on completion to tell whether this publisher
         * ever emitted.
         */
        boolean done;

        CombineLatestInner(CombineLatestCoordinator<?, ?> parent, int index) {
            this.parent = parent;
            this.index = index;
        }

        @Override
        public void onSubscribe(Subscription s) {
            // Requests without bound, since only the latest value is kept.
            SubscriptionHelper.setOnce(this, s, Long.MAX_VALUE);
        }

        @Override
        public void onNext(Object t) {
            if (!done) {
                done = true;
            }
            parent.innerValue(index, t);
        }

        @Override
        public void onError(Throwable t) {
            parent.innerError(index, t);
        }

        @Override
        public void onComplete() {
            parent.innerComplete(index, done);
        }

        void dispose() {
            SubscriptionHelper.cancel(this);
        }
    }
}
