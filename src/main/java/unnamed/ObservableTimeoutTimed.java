/*
 * Implements a Flowable timeout operator: the first item and each later item must arrive within a
 * fixed time, or the stream is switched away. Without a fallback publisher, a timeout cancels
 * upstream and signals TimeoutException. With one, upstream is cancelled and the fallback is
 * subscribed through a SubscriptionArbiter, so downstream keeps a single subscription. Both
 * subscribers use the same scheme: an atomic index counts delivered items, and each TimeoutTask
 * carries the index it guards. Long.MAX_VALUE marks the terminal state, so only the first of item,
 * error, completion or timeout to claim it takes effect.
 */
package unnamed;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.Scheduler;
import io.reactivex.internal.disposables.SequentialDisposable;
import io.reactivex.internal.subscriptions.SubscriptionArbiter;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.plugins.RxJavaPlugins;
import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class ObservableTimeoutTimed<T> extends AbstractFlowableWithUpstream<T, T> {

    final Publisher<? extends T> fallback;
    final Scheduler scheduler;
    final long timeout;
    final TimeUnit unit;

    public ObservableTimeoutTimed(Flowable<T> source, long timeout, TimeUnit unit, Scheduler scheduler, Publisher<? extends T> fallback) {
        super(source);
        this.timeout = timeout;
        this.unit = unit;
        this.scheduler = scheduler;
        this.fallback = fallback;
    }

    @Override
    protected void subscribeActual(Subscriber<? super T> downstream) {
        if (fallback == null) {
            TimeoutSubscriber timeoutSubscriber = new TimeoutSubscriber(downstream, timeout, unit, scheduler.createWorker());
            // Downstream gets its Subscription before the timer starts and before the source is
            // subscribed, so demand it signals there is held until upstream arrives. The timer for
            // index 0 also covers a source that is slow to deliver its first item.
            downstream.onSubscribe(timeoutSubscriber);
            timeoutSubscriber.startTimeout(0L);
            source.subscribe(timeoutSubscriber);
            return;
        }
        TimeoutFallbackSubscriber timeoutFallbackSubscriber = new TimeoutFallbackSubscriber(downstream, timeout, unit, scheduler.createWorker(), fallback);
        downstream.onSubscribe(timeoutFallbackSubscriber);
        timeoutFallbackSubscriber.startTimeout(0L);
        source.subscribe(timeoutFallbackSubscriber);
    }

    /**
     * Relays the fallback's signals straight to downstream. Its Subscription goes into the
     * arbiter, so downstream requests and cancellation reach the fallback.
     */
    static final class FallbackSubscriber<T> implements FlowableSubscriber<T> {
        final Subscriber<? super T> downstream;
        final SubscriptionArbiter arbiter;

        FallbackSubscriber(Subscriber<? super T> actual, SubscriptionArbiter arbiter) {
            this.downstream = actual;
            this.arbiter = arbiter;
        }

        @Override
        public void onSubscribe(Subscription sub) {
            this.arbiter.setSubscription(sub);
        }

        @Override
        public void onNext(T element) {
            this.downstream.onNext(element);
        }

        @Override
        public void onError(Throwable e) {
            this.downstream.onError(e);
        }

        @Override
        public void onComplete() {
            this.downstream.onComplete();
        }
    }

    static final class TimeoutFallbackSubscriber<T> extends SubscriptionArbiter implements FlowableSubscriber<T>, TimeoutSelector {
        private static final long serialVersionUID = 3764492702657003550L;

        final Subscriber<? super T> downstream;

        /**
         * Not final because onTimeout clears it once it has been subscribed.
         */
        Publisher<? extends T> fallback;

        final AtomicLong index;

        final AtomicReference<Subscription> upstream;

        final long timeout;

        final TimeUnit unit;

        final Scheduler.Worker worker;

        final SequentialDisposable task;

        /**
         * Counts items delivered from the original source. onTimeout reports this count to the
         * arbiter so the demand carried over to the fallback is reduced by what was already
         * emitted.
         */
        long produced;

        TimeoutFallbackSubscriber(Subscriber<? super T> actual, long timeout, TimeUnit unit, Scheduler.Worker worker, Publisher<? extends T> fallback) {
            super(true);
            this.downstream = actual;
            this.timeout = timeout;
            this.unit = unit;
            this.worker = worker;
            this.fallback = fallback;
            this.task = new SequentialDisposable();
            this.upstream = new AtomicReference();
            this.index = new AtomicLong();
        }

        @Override
        public void onSubscribe(Subscription s) {
            // The first upstream Subscription is kept in upstream, which onTimeout uses to cancel
            // it. setSubscription lets the arbiter forward downstream requests to it.
            if (SubscriptionHelper.setOnce(upstream, s)) {
                setSubscription(s);
            }
        }

        @Override
        public void onNext(T element) {
            long current = index.get();
            // MAX_VALUE means a terminal event or timeout already won, so late items are dropped.
            // Example: the index is 3 and a task for 3 is pending. An item moves the index to 4,
            // disposes that task and schedules one for 4. If task 3 still runs, compareAndSet(3,
            // MAX) fails.
            if (current != Long.MAX_VALUE) {
                long next = current + 1;
                if (index.compareAndSet(current, next)) {
                    task.get().dispose();

                    produced++;

                    downstream.onNext(element);

                    startTimeout(next);
                }
            }
        }

        @Override
        public void onError(Throwable throwable) {
            if (index.getAndSet(Long.MAX_VALUE) != Long.MAX_VALUE) {
                task.dispose();

                downstream.onError(throwable);

                worker.dispose();
            } else {
                // A second error has no downstream left, so it goes to the global error handler; a
                // second completion is ignored.
                RxJavaPlugins.onError(throwable);
            }
        }

        @Override
        public void onComplete() {
            if (index.getAndSet(Long.MAX_VALUE) != Long.MAX_VALUE) {
                task.dispose();

                downstream.onComplete();

                worker.dispose();
            }
        }

        @Override
        public void onTimeout(long idx) {
            // Succeeds only if no item, error or completion happened since this task was
            // scheduled.
            if (index.compareAndSet(idx, Long.MAX_VALUE)) {
                SubscriptionHelper.cancel(upstream);

                long p = produced;
                if (p != 0L) {
                    // Done before the fallback subscribes, so the arbiter's remaining demand
                    // already excludes delivered items.
                    produced(p);
                }
                Publisher<? extends T> f = fallback;
                fallback = null;

                f.subscribe(new FallbackSubscriber<T>(downstream, this));

                // No further timeouts are scheduled, so the fallback runs untimed.
                worker.dispose();
            }
        }

        void startTimeout(long nextIndex) {
            task.replace(worker.schedule(new TimeoutTask(nextIndex, this), timeout, unit));
        }

        @Override
        public void cancel() {
            // super.cancel cancels whichever subscription the arbiter currently holds, either the
            // source or the fallback.
            super.cancel();
            worker.dispose();
        }
    }

    /**
     * Extends AtomicLong, so the object itself is the item index. It is also the Subscription
     * handed to downstream.
     */
    static final class TimeoutSubscriber<T> extends AtomicLong implements FlowableSubscriber<T>, Subscription, TimeoutSelector {


        private static final long serialVersionUID = 3764492702657003550L;

        final Subscriber<? super T> downstream;

        final AtomicReference<Subscription> upstream;

        final AtomicLong requested;

        final long timeout;

        final TimeUnit unit;

        final Scheduler.Worker worker;

        final SequentialDisposable task;

        TimeoutSubscriber(Subscriber<? super T> actual, long timeout, TimeUnit unit, Scheduler.Worker worker) {
            this.downstream = actual;
            this.timeout = timeout;
            this.unit = unit;
            this.worker = worker;
            this.task = new SequentialDisposable();
            this.upstream = new AtomicReference<Subscription>();
            this.requested = new AtomicLong();
        }

        @Override
        public void onSubscribe(Subscription s) {
            // Downstream may request before the source's Subscription arrives. deferredSetOnce
            // stores it once and forwards the demand accumulated in requested.
            SubscriptionHelper.deferredSetOnce(upstream, requested, s);
        }

        @Override
        public void onNext(T element) {
            long current = get();
            if (current != Long.MAX_VALUE) {
                long next = current + 1;
                if (compareAndSet(current, next)) {
                    task.get().dispose();

                    downstream.onNext(element);

                    startTimeout(next);
                }
            }
        }

        @Override
        public void onError(Throwable throwable) {
            if (getAndSet(Long.MAX_VALUE) != Long.MAX_VALUE) {
                task.dispose();

                downstream.onError(throwable);

                worker.dispose();
            } else {
                RxJavaPlugins.onError(throwable);
            }
        }

        @Override
        public void onComplete() {
            if (getAndSet(Long.MAX_VALUE) != Long.MAX_VALUE) {
                task.dispose();

                downstream.onComplete();

                worker.dispose();
            }
        }

        @Override
        public void onTimeout(long idx) {
            // Same index check as onNext. There is no fallback here, so the TimeoutException ends
            // the stream.
            if (compareAndSet(idx, Long.MAX_VALUE)) {
                SubscriptionHelper.cancel(upstream);

                downstream.onError(new TimeoutException());

                worker.dispose();
            }
        }

        @Override
        public void request(long n) {
            // Before upstream is set, n is added to requested; afterwards it goes straight to
            // upstream.
            SubscriptionHelper.deferredRequest(upstream, requested, n);
        }

        void startTimeout(long nextIndex) {
            task.replace(worker.schedule(new TimeoutTask(nextIndex, this), timeout, unit));
        }

        @Override
        public void cancel() {
            SubscriptionHelper.cancel(upstream);
            worker.dispose();
        }
    }

    interface TimeoutSelector {

        void onTimeout(long idx);
    }

    /**
     * Calls back with the index it was created for, leaving the parent to decide whether that
     * timeout is still current.
     */
    static final class TimeoutTask implements Runnable {

        final long index;

        final TimeoutSelector parent;

        TimeoutTask(long index, TimeoutSelector parent) {
            this.index = index;
            this.parent = parent;
        }

        @Override
        public void run() {
            parent.onTimeout(index);
        }
    }
}
