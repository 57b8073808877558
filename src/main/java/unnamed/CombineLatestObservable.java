package unnamed;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Each main value is combined with the latest value of every other source; values from the other
 * sources alone never cause an emission.
 */
public final class CombineLatestObservable<T, R> extends AbstractFlowable<T, R> {

    @Nullable
    final Publisher<?>[] sources;
    @Nullable
    final Iterable<? extends Publisher<?>> sourcesIterable;

    final Function<? super Object[], R> combiner;

    public CombineLatestObservable(@NonNull ReactiveSource<T> source,
                                   @NonNull Publisher<?>[] sources, Function<? super Object[], R> combiner) {
        super(source);
        this.sources = sources;
        this.sourcesIterable = null;
        this.combiner = combiner;
    }

    public CombineLatestObservable(@NonNull ReactiveSource<T> source,
                                   @NonNull Iterable<? extends Publisher<?>> sourcesIterable,
                                   @NonNull Function<? super Object[], R> combiner) {
        super(source);
        this.sources = null;
        this.sourcesIterable = sourcesIterable;
        this.combiner = combiner;
    }

    @Override
    protected void subscribeActual(DownstreamSubscriber<? super R> downstream) {
        Publisher<?>[] srcs = sources;
        int count;

        if (srcs == null) {
            srcs = new Publisher[8];
            count = 0;
            try {
                for (Publisher<?> p : sourcesIterable) {
                    if (count == srcs.length) {
                        // Grows by half: 8 slots become 12, then 18.
                        srcs = Arrays.copyOf(srcs, count + (count >> 1));
                    }
                    srcs[count++] = p;
                }
            } catch (Throwable e) {
                // A failing iterable ends the subscription here, before any source is subscribed.
                Exceptions.b(e);
                EmptySubscription2.b(e, downstream);
                return;
            }
        } else {
            count = srcs.length;
        }

        // With no other sources, each main value goes alone to the combiner as a one-element
        // array.
        if (count == 0) {
            new MapFlowable<>(source, new CombinerMapper())
                    .subscribeActual(downstream);
            return;
        }

        CombineLatestCoordinator<T, R> coordinator =
                new CombineLatestCoordinator<>(downstream, combiner, count);

        // Downstream gets the coordinator before any source is subscribed. The other sources are
        // subscribed before the main one so their slots can fill before main values arrive.
        downstream.g(coordinator);

        coordinator.subscribe(srcs, count);

        source.g6(coordinator);
    }

    final class CombinerMapper implements Function<T, R> {
        @Override
        public R apply(T t) throws Exception {
            return ObjectHelper.g(combiner.apply(new Object[] { t }),
                    "The combiner returned a null value");
        }
    }

    static final class CombineLatestCoordinator<T, R>
            extends AtomicInteger
            implements ConditionalSubscriber<T>, UpstreamSubscription {

        private static final long serialVersionUID = 1577321883966341961L;
        final DownstreamSubscriber<? super R> downstream;

        final Function<? super Object[], R> combiner;

        final CombineLatestInner[] subscribers;
        final AtomicReferenceArray<Object> latest;
        final AtomicReference<UpstreamSubscription> upstream;
        final AtomicLong requested;
        final AtomicThrowable errors;

        /**
         * Set from the main and the inner sources' callbacks, which may run on different threads.
         */
        volatile boolean done;

        CombineLatestCoordinator(DownstreamSubscriber<? super R> downstream, Function<? super Object[], R> combiner, int count) {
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
            AtomicReference<UpstreamSubscription> upstream = this.upstream;
            // Checked before each subscribe because an earlier inner source may already have
            // terminated the coordinator.
            for (int i = 0; i < n; i++) {
                if (SubscriptionHelper.d(upstream.get())) {
                    return;
                }
                sources[i].o(as[i]);
            }
        }


        @Override
        public void g(UpstreamSubscription s) {
            SubscriptionHelper.c(upstream, requested, s);
        }

        @Override
        public void f(T t) {
            // A dropped main value is made up for with a request for one more, so it does not use
            // up downstream demand.
            if (!n(t)) {
                if (!done) {
                    upstream.get().request(1);
                }
            }
        }

        @Override
        public boolean n(T t) {
            if (done) {
                return false;
            }

            AtomicReferenceArray<Object> array = latest;
            int n = array.length();

            // Slot 0 holds the main value and slot i + 1 the latest value of source i; with two
            // other sources the combiner gets three values.
            Object[] actual = new Object[n + 1];

            actual[0] = t;

            for (int i = 0; i < n; i++) {
                Object o = array.get(i);
                // A source that has not emitted yet means no result: the main value is dropped,
                // not buffered.
                if (o == null) {
                    return false;
                }
                actual[i + 1] = o;
            }

            R v;

            try {
                v = ObjectHelper.g(combiner.apply(actual), "The combiner returned a null value");
            } catch (Throwable e) {
                Exceptions.b(e);
                // On combiner failure the main and inner sources are cancelled before the error
                // goes down.
                cancel();
                a(e);
                return false;
            }

            HalfSerializer.f(downstream, v, this, errors);

            return true;
        }

        @Override
        public void a(Throwable e) {
            // Only the first terminal event goes downstream; later errors are handed off
            // elsewhere.
            if (done) {
                RxJavaPlugins.Y(e);
                return;
            }
            done = true;
            cancelOthers(-1);
            HalfSerializer.d(downstream, e, this, errors);
        }

        @Override
        public void onComplete() {
            if (done) {
                return;
            }

            done = true;
            cancelOthers(-1);
            HalfSerializer.b(downstream, this, errors);
        }

        @Override
        public void request(long n) {
            SubscriptionHelper.b(upstream, requested, n);
        }

        @Override
        public void cancel() {
            SubscriptionHelper.a(upstream);
            for (CombineLatestInner inner : subscribers) {
                inner.dispose();
            }
        }

        void innerValue(int index, Object o) {
            latest.set(index, o);
        }

        void innerComplete(int index, boolean nonEmpty) {
            // An inner source that completes without a value can never fill its slot, so the whole
            // flow completes. One that did emit keeps its last value and the flow goes on.
            if (!nonEmpty) {
                done = true;
                SubscriptionHelper.a(upstream);
                cancelOthers(index);
                HalfSerializer.b(downstream, this, errors);
            }
        }

        void innerError(int index, Throwable e) {
            done = true;
            SubscriptionHelper.a(upstream);
            cancelOthers(index);
            HalfSerializer.d(downstream, e, this, errors);
        }

        /**
         * -1 matches no index, so all inners are disposed; an inner's own index skips it, since it
         * has already terminated.
         */
        void cancelOthers(int index) {
            CombineLatestInner[] as = subscribers;
            for (int i = 0, n = as.length; i < n; i++) {
                if (i != index) {
                    as[i].dispose();
                }
            }
        }
    }

    static final class CombineLatestInner
            extends AtomicReference<UpstreamSubscription>
            implements FlowableSubscriber<Object> {

        private static final long serialVersionUID = 3256684027868224024L;
        final CombineLatestCoordinator<?, ?> parent;
        final int index;

        boolean done;

        CombineLatestInner(CombineLatestCoordinator<?, ?> parent, int index) {
            this.parent = parent;
            this.index = index;
        }

        @Override
        public void g(UpstreamSubscription s) {
            // Inner values are never queued: each one overwrites this index's slot in latest.
            SubscriptionHelper.j(this, s, Long.MAX_VALUE);
        }

        @Override
        public void f(Object t) {
            // done means this inner has emitted at least once; it is reported as nonEmpty on
            // completion.
            if (!done) {
                done = true;
            }
            parent.innerValue(index, t);
        }

        @Override
        public void a(Throwable t) {
            parent.innerError(index, t);
        }

        @Override
        public void onComplete() {
            parent.innerComplete(index, done);
        }

        void dispose() {
            SubscriptionHelper.a(this);
        }
    }
}
