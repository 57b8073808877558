/*
 * Provides the per-source subscriber for comparing two streams item by item. Each EqualSubscriber
 * buffers its source in a bounded single-producer queue and calls its EqualCallback on every item,
 * completion or error. requestMore, cancel and clear are the hooks the coordinator uses to
 * replenish and tear down a source.
 */
package unnamed;

import io.reactivex.FlowableSubscriber;
import io.reactivex.exceptions.MissingBackpressureException;
import io.reactivex.internal.fuseable.SimpleQueue;
import io.reactivex.internal.queue.SpscArrayQueue;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import java.util.concurrent.atomic.AtomicReference;
import org.reactivestreams.Subscription;

/**
 * The parts SingleEqualsSingle shares with the flowable sequence-equal operator.
 */
final class SequenceEqual {

    /**
     * drain runs on whichever thread delivers an item or completion of either source.
     */
    interface EqualCallback {
        void drain();

        void onError(Throwable e);
    }

    /**
     * Queues up to prefetch items of one source and asks for more as the coordinator consumes them.
     */
    static final class EqualSubscriber<T> extends AtomicReference<Subscription> implements FlowableSubscriber<T> {

        final EqualCallback parent;
        final int prefetch;
        final int limit;
        long produced;
        /**
         * queue stays null until onSubscribe and is read by the coordinator, hence volatile.
         */
        volatile SimpleQueue<T> queue;
        volatile boolean done;

        EqualSubscriber(EqualCallback parent, int prefetch) {
            this.parent = parent;
            this.prefetch = prefetch;
            // The refill threshold is three quarters of prefetch. For prefetch 128, 128 - 32 = 96.
            this.limit = prefetch - (prefetch >> 2);
        }

        @Override
        public void onSubscribe(Subscription s) {
            if (SubscriptionHelper.setOnce(this, s)) {
                // Queue capacity equals the amount requested, so a source that honours requests
                // cannot overflow it.
                queue = new SpscArrayQueue<T>(prefetch);
                s.request(prefetch);
            }
        }

        @Override
        public void onNext(T t) {
            if (!queue.offer(t)) {
                // A full queue means the source sent more items than it was asked for.
                onError(new MissingBackpressureException());
                return;
            }
            parent.drain();
        }

        @Override
        public void onError(Throwable t) {
            parent.onError(t);
        }

        @Override
        public void onComplete() {
            done = true;
            parent.drain();
        }

        void requestMore() {
            // Each consumed item counts once. With limit 96, the 96th call resets produced to 0
            // and requests 96 more, keeping at most prefetch items outstanding.
            long p = produced + 1;
            if (p == limit) {
                produced = 0;
                get().request(p);
            } else {
                produced = p;
            }
        }

        void cancel() {
            SubscriptionHelper.cancel(this);
        }

        void clear() {
            SimpleQueue<T> q = queue;
            // The queue can still be null if the subscriber is cleared before onSubscribe has run.
            if (q != null) {
                q.clear();
            }
        }
    }
}
