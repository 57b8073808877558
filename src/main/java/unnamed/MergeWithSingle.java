/*
 * Merges a Flowable with a SingleSource: the Single's value is emitted among the upstream items as
 * soon as it arrives, and completion waits for both to finish. MergeWithSingleSubscriber is both
 * the upstream subscriber and the downstream Subscription, and its inner SingleObserverInner
 * forwards the Single's signals to it. Its own AtomicInteger value is a work-in-progress counter:
 * whoever raises it from 0 may emit, and anyone else leaves work in the queue, the item slot or
 * the error holder for drainLoop. Upstream items are prefetched and replenished in batches of
 * limit.
 */
package unnamed;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.fuseable.SimplePlainQueue;
import io.reactivex.internal.queue.SpscArrayQueue;
import io.reactivex.internal.queue.SpscLinkedArrayQueue;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.internal.util.AtomicThrowable;
import io.reactivex.internal.util.BackpressureHelper;
import io.reactivex.plugins.RxJavaPlugins;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class MergeWithSingle<T> extends AbstractFlowableWithUpstream<T, T> {

    final SingleSource<? extends T> other;

    public MergeWithSingle(Flowable<T> source, SingleSource<? extends T> other) {
        super(source);
        this.other = other;
    }

    @Override
    protected void subscribeActual(final Subscriber<? super T> downstream) {

        MergeWithSingleSubscriber<T> parent = new MergeWithSingleSubscriber<T>(downstream);
        // The downstream gets its Subscription before either source is subscribed, so it can
        // request or cancel from the start.
        downstream.onSubscribe(parent);

        source.subscribe(parent);
        other.subscribe(parent.inner);
    }

    /**
     * The inherited int counts pending drain requests; a nonzero value means some thread is
     * currently emitting.
     */
    static final class MergeWithSingleSubscriber<T>
    extends AtomicInteger
    implements FlowableSubscriber<T>, Subscription {

        private static final long serialVersionUID = -4592979584110982903L;
        final Subscriber<? super T> downstream;
        final AtomicReference<Subscription> upstream;
        final SingleObserverInner<T> inner;
        final AtomicLong requested;
        final AtomicThrowable errors;
        /**
         * Created lazily by getQueue, only when an item cannot be emitted directly.
         */
        volatile SimplePlainQueue<T> queue;
        /**
         * Holds the Single's value while there is no demand for it.
         */
        T item;
        volatile boolean done;
        volatile boolean upstreamDone;
        /**
         * 0 means the Single has not succeeded yet, STATE_ITEM means its value waits in item, and
         * STATE_COMPLETE means it has been emitted.
         */
        volatile int state;
        /**
         * Count of items delivered downstream; compared with requested, and written only by the
         * thread holding the work-in-progress counter.
         */
        long emitted;

        /**
         * Upstream items consumed since the last replenishing request.
         */
        int produced;

        final int prefetch;

        final int limit;

        static final int STATE_ITEM = 1;
        static final int STATE_COMPLETE = 2;

        MergeWithSingleSubscriber(Subscriber<? super T> downstream) {
            this.downstream = downstream;
            this.upstream = new AtomicReference<Subscription>();
            this.inner = new SingleObserverInner<T>(this);
            this.errors = new AtomicThrowable();
            this.requested = new AtomicLong();
            this.prefetch = Flowable.bufferSize();
            // Replenishment threshold of three quarters of the prefetch: a prefetch of 128 gives
            // 96.
            limit = prefetch - (prefetch >> 2);
        }

        @Override
        public void request(long n) {
            // Adds the demand, capped at Long.MAX_VALUE, then tries to emit whatever is already
            // waiting.
            BackpressureHelper.add(requested, n);
            drain();
        }

        @Override
        public void cancel() {
            // Doubles as the cancelled flag: drainLoop sees it and drops everything without
            // signalling.
            done = true;
            SubscriptionHelper.cancel(upstream);
            DisposableHelper.dispose(inner);
            // If no drain is running, references are cleared here; otherwise the running drainLoop
            // clears them when it sees done.
            if (getAndIncrement() == 0) {
                queue = null;
                item = null;
            }
        }

        @Override
        public void onSubscribe(Subscription s) {
            // Requests prefetch items from upstream as soon as its Subscription arrives.
            SubscriptionHelper.setOnce(upstream, s, prefetch);
        }

        @Override
        public void onNext(T t) {
            // Fast path: this thread now owns emission without touching the queue.
            if (compareAndSet(0, 1)) {
                long e = emitted;
                if (requested.get() != e) {
                    SimplePlainQueue<T> q = queue;
                    // Emits directly only when nothing is queued, so earlier items keep their
                    // order.
                    if (q == null || q.isEmpty()) {
                        emitted = e + 1;
                        downstream.onNext(t);
                        int p = produced + 1;
                        // With limit 96, the 96th direct emission resets produced to 0 and
                        // requests another 96 from upstream.
                        if (p == limit) {
                            produced = 0;
                            upstream.get().request(p);
                        } else {
                            produced = p;
                        }
                    } else {
                        q.offer(t);
                    }
                } else {
                    getQueue().offer(t);

                }
                // Other signals arrived while this thread was emitting, so it drains them before
                // releasing ownership.
                if (decrementAndGet() != 0) {
                    drainLoop();
                }
            } else {
                // Only onNext offers to the queue, so the single-producer queue has one producer
                // even on this path.
                getQueue().offer(t);
                if (getAndIncrement() != 0) {
                    return;
                }
                drainLoop();
            }
        }

        @Override
        public void onError(Throwable t) {
            // Only the first error is kept; later ones go to the global handler.
            if (errors.addThrowable(t)) {
                SubscriptionHelper.cancel(upstream);
                DisposableHelper.dispose(inner);
                drain();
            } else {
                RxJavaPlugins.onError(t);
            }
        }

        @Override
        public void onComplete() {
            upstreamDone = true;
            drain();
        }

        void onInnerError(Throwable ex) {
            // The Single has already terminated, so only the upstream needs cancelling.
            if (errors.addThrowable(ex)) {
                SubscriptionHelper.cancel(upstream);
                drain();
            } else {
                RxJavaPlugins.onError(ex);
            }
        }

        void onSuccessValue(T value) {
            if (compareAndSet(0, 1)) {
                long e = emitted;
                if (requested.get() != e) {
                    emitted = e + 1;
                    downstream.onNext(value);
                    // Nothing is left to hold, but the drainLoop call below still runs to release
                    // ownership and handle pending work.
                    state = STATE_COMPLETE;
                } else {
                    item = value;
                    state = STATE_ITEM;
                    // With no other work pending, the value just waits in item for the next
                    // request.
                    if (decrementAndGet() == 0) {
                        return;
                    }
                }
            } else {
                item = value;
                state = STATE_ITEM;
                if (getAndIncrement() != 0) {
                    return;
                }
            }
            drainLoop();
        }

        void drain() {
            if (getAndIncrement() == 0) {
                drainLoop();
            }
        }

        /**
         * Runs while holding the counter. Each pass subtracts the number of signals it has
         * handled, and it exits only when none arrived meanwhile.
         */
        void drainLoop() {
            Subscriber<? super T> child = this.downstream;
            int missed = 1;
            long e = emitted;
            int p = produced;
            int lim = limit;
            for (;;) {
                long r = requested.get();
                while (e != r) {
                    if (done) {
                        this.item = null;
                        this.queue = null;
                        return;
                    }
                    if (errors.get() != null) {
                        this.item = null;
                        this.queue = null;
                        child.onError(errors.terminate());
                        return;
                    }
                    int state = this.state;
                    // The Single's waiting value is emitted before any queued upstream item.
                    if (state == STATE_ITEM) {
                        T v = item;
                        item = null;
                        state = STATE_COMPLETE;
                        this.state = state;
                        child.onNext(v);
                        e++;
                        continue;
                    }
                    boolean d = upstreamDone;
                    SimplePlainQueue<T> q = queue;
                    T v = q != null ? q.poll() : null;
                    boolean empty = v == null;
                    // Completion needs the upstream finished, the queue empty and the Single's
                    // value already emitted.
                    if (d && empty && state == STATE_COMPLETE) {
                        this.queue = null;
                        child.onComplete();
                        return;
                    }
                    if (empty) {
                        break;
                    }
                    child.onNext(v);
                    e++;
                    p++;
                    // The same batch replenishment as onNext, counted across queued items.
                    if (p == lim) {
                        p = 0;
                        upstream.get().request(lim);
                    }
                }
                // Even with no demand left, cancellation, errors and completion are still checked,
                // because they need no request.
                if (e == r) {
                    if (done) {
                        this.item = null;
                        this.queue = null;
                        return;
                    }
                    if (errors.get() != null) {
                        this.item = null;
                        this.queue = null;
                        child.onError(errors.terminate());
                        return;
                    }
                    boolean d = upstreamDone;
                    SimplePlainQueue<T> q = queue;
                    boolean empty = q == null || q.isEmpty();
                    // This state is the field, since the loop's local copy is out of scope here.
                    if (d && empty && state == STATE_COMPLETE) {
                        this.queue = null;
                        child.onComplete();
                        return;
                    }
                }

                emitted = e;
                produced = p;
                missed = addAndGet(-missed);
                if (missed == 0) {
                    break;
                }
            }
        }

        /**
         * The capacity equals the prefetch, and the upstream only sends what was requested through
         * prefetch and replenishment.
         */
        SimplePlainQueue<T> getQueue() {
            SimplePlainQueue<T> q = queue;
            if (q == null) {
                q = new SpscArrayQueue<T>(Flowable.bufferSize());
                queue = q;
            }
            return q;
        }

        /**
         * Forwards the Single's signals to the parent. It holds the Single's Disposable so that
         * cancel and onError can dispose it.
         */
        static final class SingleObserverInner<T>
        extends AtomicReference<Disposable>
        implements SingleObserver<T> {

            private static final long serialVersionUID = -2935427570954647017L;
            final MergeWithSingleSubscriber<T> parent;

            SingleObserverInner(MergeWithSingleSubscriber<T> parent) {
                this.parent = parent;
            }

            @Override
            public void onSubscribe(Disposable d) {
                DisposableHelper.setOnce(this, d);
            }

            @Override
            public void onSuccess(T value) {
                parent.onSuccessValue(value);
            }

            @Override
            public void onError(Throwable e) {
                parent.onInnerError(e);
            }
        }
    }

}
