/*
 * Merges the items of an upstream Flowable with the at most one value of a MaybeSource into one
 * backpressured stream, and completes only after both have finished. subscribeActual gives the
 * downstream the coordinating subscriber first, then subscribes it to the main source and its
 * inner observer to the other source. The coordinator's own integer is a work-in-progress counter.
 * The signal that moves it from zero emits directly or runs drainLoop; signals that find it busy
 * leave their value in the queue or the item slot and raise the counter for the owner to handle.
 * Main items are prefetched in batches and refilled after three quarters are used, and the first
 * error cancels both sources.
 */
package unnamed;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.MaybeObserver;
import io.reactivex.MaybeSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.fuseable.SimplePlainQueue;
import io.reactivex.internal.fuseable.SimpleQueue;
import io.reactivex.internal.queue.SpscArrayQueue;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.internal.util.AtomicThrowable;
import io.reactivex.internal.util.BackpressureHelper;
import io.reactivex.plugins.RxJavaPlugins;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class FlowableConcatWithSingle<T> extends AbstractFlowableWithUpstream<T, T> {

    final MaybeSource<? extends T> other;

    public FlowableConcatWithSingle(
            Flowable<T> source,
            MaybeSource<? extends T> other) {
        super(source);
        this.other = other;
    }

    @Override
    protected void subscribeActual(Subscriber<? super T> observer) {
        ConcatWithSubscriber<T> parent = new ConcatWithSubscriber<T>(observer);
        // The downstream gets its Subscription before either source is subscribed, so it can
        // request or cancel before any item arrives.
        observer.onSubscribe(parent);
        source.subscribe(parent);
        other.subscribe(parent.otherObserver);
    }

    static final class ConcatWithSubscriber<T>
            extends AtomicInteger
            implements FlowableSubscriber<T>, Subscription {

        private static final long serialVersionUID = -4592979584110982903L;

        final Subscriber<? super T> downstream;

        /**
         * Held in an atomic reference so that a cancel arriving before upstream's onSubscribe
         * still cancels the subscription when it is set.
         */
        final AtomicReference<Subscription> mainSubscription;

        final OtherObserver<T> otherObserver;

        /**
         * Keeps the first error; addThrowable fails once the error has been handed to downstream,
         * and later errors then go to RxJavaPlugins.
         */
        final AtomicThrowable error;

        /**
         * Total downstream demand, compared against emitted and never decreased.
         */
        final AtomicLong requested;

        /**
         * Replenish threshold, prefetch minus a quarter: for a prefetch of 128, limit is 128 - 32
         * = 96.
         */
        final int limit;

        final int prefetch;

        /**
         * 0 while the other source has not signalled, 1 (ITEM_STORED) while its value waits in
         * item, 2 (OTHER_DONE) once it has completed or its value was delivered.
         */
        volatile int state;

        static final int OTHER_DONE = 2;

        static final int ITEM_STORED = 1;

        /**
         * Created on first need for main items that cannot be emitted at once.
         */
        volatile SimplePlainQueue<T> queue;

        T item;

        volatile boolean cancelled;

        volatile boolean mainDone;

        /**
         * emitted and consumed are touched only by the thread holding the counter, which drainLoop
         * copies into locals and writes back.
         */
        long emitted;

        int consumed;

        ConcatWithSubscriber(Subscriber<? super T> actual) {
            this.downstream = actual;
            this.mainSubscription = new AtomicReference<Subscription>();
            this.otherObserver = new OtherObserver<T>(this);
            this.error = new AtomicThrowable();
            this.requested = new AtomicLong();
            this.prefetch = Flowable.bufferSize();
            this.limit = prefetch - (prefetch >> 2);
        }

        @Override
        public void onSubscribe(Subscription s) {
            // Requests one prefetch batch from upstream as soon as the subscription is set.
            SubscriptionHelper.setOnce(mainSubscription, s, prefetch);
        }

        @Override
        public void onNext(T t) {
            // Winning 0 to 1 gives this thread exclusive emission without entering drainLoop.
            if (compareAndSet(0, 1)) {
                long e = emitted;
                if (requested.get() != e) {
                    SimpleQueue<T> q = queue;
                    // Emitting directly only when nothing is queued keeps earlier queued main
                    // items ahead of this one.
                    if (q == null || q.isEmpty()) {
                        emitted = e + 1;
                        downstream.onNext(t);
                        int c = consumed + 1;
                        // After limit direct emissions (96 for a prefetch of 128), the same number
                        // is requested from upstream.
                        if (c == limit) {
                            consumed = 0;
                            mainSubscription.get().request(c);
                        } else {
                            consumed = c;
                        }
                    } else {
                        q.offer(t);
                    }
                } else {
                    SimplePlainQueue<T> q = getOrCreateQueue();
                    q.offer(t);
                }
                // A nonzero result means other signals arrived meanwhile, so drainLoop must handle
                // them.
                if (decrementAndGet() == 0) {
                    return;
                }
            } else {
                // Lost the race: queue the item and raise the counter. A previous value of 0 means
                // the owner had already left, so this thread drains.
                SimplePlainQueue<T> q = getOrCreateQueue();
                q.offer(t);
                if (getAndIncrement() != 0) {
                    return;
                }
            }

            drainLoop();
        }

        @Override
        public void onError(Throwable t) {
            // The first error cancels the main source and disposes the other, and drain delivers
            // it.
            if (error.addThrowable(t)) {
                SubscriptionHelper.cancel(mainSubscription);
                DisposableHelper.dispose(otherObserver);
                drain();
            } else {
                RxJavaPlugins.onError(t);
            }
        }

        @Override
        public void onComplete() {
            // Completion of the main source alone does not end the stream; drainLoop also waits
            // for the queue to empty and the other source to finish.
            mainDone = true;
            drain();
        }

        @Override
        public void request(long n) {
            BackpressureHelper.add(requested, n);
            drain();
        }

        /**
         * If the counter was zero, this thread owns it and clears the references; otherwise the
         * running drainLoop sees cancelled and clears them.
         */
        @Override
        public void cancel() {
            cancelled = true;
            SubscriptionHelper.cancel(mainSubscription);
            DisposableHelper.dispose(otherObserver);
            if (getAndIncrement() == 0) {
                queue = null;
                item = null;
            }
        }

        /**
         * With demand, the value is emitted at once and state goes to 2. Without demand, it is
         * stored in item with state 1 for drainLoop to emit later.
         */
        void otherSuccess(T t) {
            if (compareAndSet(0, 1)) {
                long e = emitted;
                if (requested.get() != e) {
                    emitted = e + 1;
                    downstream.onNext(t);
                    // The direct path does not return, so drainLoop always runs afterwards and can
                    // complete the stream if the main source had already finished.
                    state = 2;
                } else {
                    item = t;
                    state = 1;
                    if (decrementAndGet() == 0) {
                        return;
                    }
                }
            } else {
                item = t;
                state = 1;
                if (getAndIncrement() != 0) {
                    return;
                }
            }

            drainLoop();
        }

        /**
         * The other source has already terminated, so only the main subscription is cancelled.
         */
        void otherError(Throwable ex) {
            if (error.addThrowable(ex)) {
                SubscriptionHelper.cancel(mainSubscription);
                drain();
            } else {
                RxJavaPlugins.onError(ex);
            }
        }

        /**
         * An empty Maybe ends with state 2 and no stored value.
         */
        void otherComplete() {
            state = OTHER_DONE;
            drain();
        }

        /**
         * Only the caller that raises the counter from zero runs the loop; the others only leave
         * the counter raised.
         */
        void drain() {
            if (getAndIncrement() == 0) {
                drainLoop();
            }
        }

        void drainLoop() {
            Subscriber<? super T> downstream = this.downstream;
            long emitted = this.emitted;
            int consumed = this.consumed;
            int limit = this.limit;
            // missed starts at 1 to account for the increment that let this thread in.
            int missed = 1;

            for (;;) {
                long requested = this.requested.get();

                while (emitted != requested) {
                    if (cancelled) {
                        this.item = null;
                        this.queue = null;
                        return;
                    }

                    if (error.get() != null) {
                        this.item = null;
                        this.queue = null;
                        Throwable ex = error.terminate();
                        downstream.onError(ex);
                        return;
                    }

                    int s = this.state;

                    // A stored value from the other source is emitted before any queued main item.
                    if (s == 1) {
                        T o = item;
                        item = null;
                        state = 2;
                        downstream.onNext(o);
                        emitted++;
                        continue;
                    }

                    boolean d = mainDone;
                    SimplePlainQueue<T> q = queue;
                    T v = q != null ? q.poll() : null;
                    boolean empty = v == null;

                    // Completes only when the main source is done, its queue is drained, and the
                    // other source is finished.
                    if (d && empty && s == OTHER_DONE) {
                        queue = null;
                        downstream.onComplete();
                        return;
                    }

                    // Nothing to emit right now; the next signal will raise the counter and resume
                    // draining.
                    if (empty) {
                        break;
                    }

                    downstream.onNext(v);
                    emitted++;

                    // Each limit items taken from the queue trigger a request for limit more from
                    // upstream, as on the direct path.
                    if (++consumed == limit) {
                        consumed = 0;
                        mainSubscription.get().request(limit);
                    }
                }

                // Even without demand, error, cancel and completion are still checked, so a
                // terminal signal does not wait for a request.
                if (emitted == requested) {
                    if (cancelled) {
                        this.item = null;
                        this.queue = null;
                        return;
                    }

                    if (error.get() != null) {
                        this.item = null;
                        this.queue = null;
                        Throwable ex = error.terminate();
                        downstream.onError(ex);
                        return;
                    }

                    boolean d = mainDone;
                    SimpleQueue<T> q = queue;
                    boolean empty = q == null || q.isEmpty();

                    if (d && empty && state == OTHER_DONE) {
                        queue = null;
                        downstream.onComplete();
                        return;
                    }
                }

                this.emitted = emitted;
                this.consumed = consumed;
                // Subtracts the work handled; a nonzero result means signals arrived during the
                // pass, so the loop runs again.
                missed = addAndGet(-missed);
                if (missed == 0) {
                    break;
                }
            }
        }

        /**
         * Creates the queue on first use with a capacity of Flowable.bufferSize().
         */
        SimplePlainQueue<T> getOrCreateQueue() {
            SimplePlainQueue<T> q = queue;
            if (q == null) {
                q = new SpscArrayQueue<T>(Flowable.bufferSize());
                queue = q;
            }
            return q;
        }

        /**
         * Is itself the holder of the other source's Disposable, so the parent can dispose it
         * through DisposableHelper even before onSubscribe.
         */
        static final class OtherObserver<T> extends AtomicReference<Disposable>
                implements MaybeObserver<T> {

            private static final long serialVersionUID = -2935427570954647017L;
            final ConcatWithSubscriber<T> parent;

            OtherObserver(ConcatWithSubscriber<T> parent) {
                this.parent = parent;
            }

            @Override
            public void onSubscribe(Disposable d) {
                // If the parent disposed this observer first, setOnce disposes the incoming
                // Disposable at once.
                DisposableHelper.setOnce(this, d);
            }

            @Override
            public void onSuccess(T t) {
                parent.otherSuccess(t);
            }

            @Override
            public void onError(Throwable e) {
                parent.otherError(e);
            }

            @Override
            public void onComplete() {
                parent.otherComplete();
            }
        }
    }
}
