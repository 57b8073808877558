/*
 * Emits an upstream item only after the timeout passes with no newer item, dropping the items it
 * replaces. DebounceSubscriber numbers each item and cancels the previous timer. It schedules a
 * DebounceEmitter on a per-subscriber worker, and emit delivers only the emitter whose number is
 * still current. On completion, the pending item is flushed at once. The subscriber also counts
 * downstream demand as its own long, and signals MissingBackpressureException when a value is due
 * but no demand is left.
 */
package unnamed;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.MissingBackpressureException;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.internal.util.BackpressureHelper;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.subscribers.SerializedSubscriber;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class TimedDebounce<T> extends AbstractFlowableWithUpstream<T, T> {

    final long timeout;

    final TimeUnit unit;

    final Scheduler scheduler;

    public TimedDebounce(Flowable<T> source, long timeout, TimeUnit unit, Scheduler scheduler) {
        super(source);
        this.timeout = timeout;
        this.unit = unit;
        this.scheduler = scheduler;
    }

    @Override
    protected void subscribeActual(Subscriber<? super T> downstream) {
        // SerializedSubscriber is used because timer emissions run on the worker while terminal
        // events arrive on the upstream thread.
        source.subscribe(new DebounceSubscriber<T>(new SerializedSubscriber<T>(downstream), timeout, unit, scheduler.createWorker()));
    }

    /**
     * The inherited long is the outstanding downstream demand.
     */
    static final class DebounceSubscriber<T>
    extends AtomicLong
    implements FlowableSubscriber<T>, Subscription {
        private static final long serialVersionUID = -9102637559663639004L;

        final Subscriber<? super T> downstream;

        final long timeout;

        final TimeUnit unit;

        final Scheduler.Worker worker;

        Subscription upstream;

        Disposable timer;

        /**
         * Volatile because the worker thread reads it in emit while onNext writes it.
         */
        volatile long index;

        boolean done;

        DebounceSubscriber(Subscriber<? super T> downstream, long timeout, TimeUnit unit, Scheduler.Worker worker) {
            this.downstream = downstream;
            this.timeout = timeout;
            this.unit = unit;
            this.worker = worker;
        }

        @Override
        public void onSubscribe(Subscription s) {
            if (SubscriptionHelper.validate(this.upstream, s)) {
                this.upstream = s;
                downstream.onSubscribe(this);
                // Upstream runs unbounded because this operator drops superseded items instead of
                // buffering them.
                s.request(Long.MAX_VALUE);
            }
        }

        @Override
        public void onNext(T t) {
            if (done) {
                return;
            }
            // With a 100 ms timeout and items at 0, 50 and 200 ms, the first gets index 1 and its
            // timer is cancelled at 50. The second, index 2, fires at 150; the third fires at 300
            // unless the stream completes first.
            long idx = index + 1;
            index = idx;

            Disposable d = timer;
            if (d != null) {
                d.dispose();
            }

            DebounceEmitter<T> de = new DebounceEmitter<T>(t, idx, this);
            timer = de;
            // The emitter is stored as timer before scheduling, so the next onNext or onComplete
            // can cancel it and onComplete can flush it.
            de.setResource(worker.schedule(de, timeout, unit));
        }

        @Override
        public void onError(Throwable t) {
            if (done) {
                RxJavaPlugins.onError(t);
                return;
            }
            done = true;
            // An error discards the pending item instead of flushing it.
            Disposable d = timer;
            if (d != null) {
                d.dispose();
            }
            downstream.onError(t);
            worker.dispose();
        }

        @Override
        public void onComplete() {
            if (done) {
                return;
            }
            done = true;

            Disposable d = timer;
            if (d != null) {
                d.dispose();
            }
            @SuppressWarnings("unchecked")
            DebounceEmitter<T> de = (DebounceEmitter<T>)d;
            if (de != null) {
                // Delivers the pending item immediately; index is unchanged, so it still matches
                // the current index. The emitted flag makes this and a racing timer run deliver it
                // at most once.
                de.emit();
            }

            downstream.onComplete();
            worker.dispose();
        }

        @Override
        public void request(long n) {
            if (SubscriptionHelper.validate(n)) {
                BackpressureHelper.add(this, n);
            }
        }

        @Override
        public void cancel() {
            upstream.cancel();
            worker.dispose();
        }

        void emit(long idx, T t, DebounceEmitter<T> emitter) {
            // A stale emitter, one whose item was superseded by a newer onNext, does nothing.
            if (idx == index) {
                // With no demand left, the stream fails rather than holding the item.
                if (get() != 0L) {
                    downstream.onNext(t);
                    BackpressureHelper.produced(this, 1);
                    emitter.dispose();
                } else {
                    cancel();
                    downstream.onError(new MissingBackpressureException("Could not deliver value due to lack of requests"));
                }
            }
        }
    }

    /**
     * One scheduled delivery of one item. Its atomic slot holds the worker's Disposable for the
     * timer, so disposing the emitter cancels the timer.
     */
    static final class DebounceEmitter<T>
    extends AtomicReference<Disposable>
    implements Runnable, Disposable {

        private static final long serialVersionUID = 6812032969491025141L;

        final T value;

        final long index;

        final DebounceSubscriber<T> parent;

        /**
         * Guards against both the timer run and onComplete's flush delivering the same value.
         */
        final AtomicBoolean emitted = new AtomicBoolean();

        DebounceEmitter(T value, long index, DebounceSubscriber<T> parent) {
            this.value = value;
            this.index = index;
            this.parent = parent;
        }

        @Override
        public void run() {
            emit();
        }

        void emit() {
            if (emitted.compareAndSet(false, true)) {
                parent.emit(index, value, this);
            }
        }

        public void setResource(Disposable d) {
            // replace disposes the new Disposable at once if this emitter was already disposed, so
            // a timer scheduled after cancellation is stopped.
            DisposableHelper.replace(this, d);
        }

        @Override
        public boolean isDisposed() {
            return get() == DisposableHelper.DISPOSED;
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(this);
        }
    }
}
