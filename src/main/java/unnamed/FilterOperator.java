/*
 * Passes on, in order, only the items of an upstream Flowable that pass a predicate and drops the
 * rest. subscribeActual picks a conditional wrapper when the downstream accepts tryOnNext and a
 * plain wrapper otherwise. Both wrappers support operator fusion. In fused mode, onNext only
 * signals that items are ready, and the predicate runs in poll as the downstream pulls items. A
 * predicate that throws ends the stream with that error.
 */
package unnamed;

import io.reactivex.Flowable;
import io.reactivex.annotations.Nullable;
import io.reactivex.functions.Predicate;
import io.reactivex.internal.fuseable.ConditionalSubscriber;
import io.reactivex.internal.fuseable.QueueSubscription;
import io.reactivex.internal.subscribers.BasicFuseableConditionalSubscriber;
import io.reactivex.internal.subscribers.BasicFuseableSubscriber;
import org.reactivestreams.Subscriber;

public final class FilterOperator<T> extends AbstractFlowableWithUpstream<T, T> {
    final Predicate<? super T> predicate;

    public FilterOperator(Flowable<T> source, Predicate<? super T> predicate) {
        super(source);
        this.predicate = predicate;
    }

    @Override
    protected void subscribeActual(Subscriber<? super T> downstream) {
        // A conditional downstream can report that it rejected an item, so its wrapper passes that
        // answer back up. In that case no extra request is made for an item the downstream
        // declined.
        if (downstream instanceof ConditionalSubscriber) {
            source.subscribe(new FilterConditionalSubscriber<T>(
                    (ConditionalSubscriber<? super T>)downstream, predicate));
        } else {
            source.subscribe(new FilterSubscriber<T>(downstream, predicate));
        }
    }

    static final class FilterConditionalSubscriber<T> extends BasicFuseableConditionalSubscriber<T, T> {

        final Predicate<? super T> predicate;

        FilterConditionalSubscriber(ConditionalSubscriber<? super T> actual, Predicate<? super T> predicate) {
            super(actual);
            this.predicate = predicate;
        }

        @Override
        public void onNext(T t) {
            // A dropped item still used up one unit of demand, so one more item is requested.
            // Example: with 3 requested and the first item rejected, 3 items can still reach the
            // downstream.
            if (!tryOnNext(t)) {
                upstream.request(1);
            }
        }

        @Override
        public boolean tryOnNext(T t) {
            if (done) {
                return false;
            }

            int m = sourceMode;
            // In fused mode the null tells the downstream to drain the queue through poll, which
            // is where the filter runs.
            if (m != NONE) {
                return downstream.tryOnNext(null);
            }

            boolean b;

            try {
                b = predicate.test(t);
            } catch (Throwable ex) {
                fail(ex);
                // Returning true stops onNext from requesting a replacement after the stream has
                // failed.
                return true;
            }
            if (b) {
                return downstream.tryOnNext(t);
            }
            return false;
        }

        @Override
        public int requestFusion(int mode) {
            // Fusion is refused across a thread boundary, which keeps the predicate from running
            // on the consumer's thread.
            return transitiveBoundaryFusion(mode);
        }

        @Nullable
        @Override
        public T poll() throws Exception {
            QueueSubscription<T> qs = this.qs;
            Predicate<? super T> predicate = this.predicate;

            // Skips rejected items until one passes or the queue is empty. In ASYNC mode each
            // skipped item is replaced with request(1). A SYNC source is read directly and needs
            // no requests.
            for (;;) {
                T item = qs.poll();

                if (item == null) {
                    return null;
                }

                if (predicate.test(item)) {
                    return item;
                }

                if (sourceMode == ASYNC) {
                    qs.request(1);
                }
            }
        }
    }

    static final class FilterSubscriber<T> extends BasicFuseableSubscriber<T, T>
    implements ConditionalSubscriber<T> {

        final Predicate<? super T> predicate;

        FilterSubscriber(Subscriber<? super T> actual, Predicate<? super T> predicate) {
            super(actual);
            this.predicate = predicate;
        }

        @Override
        public void onNext(T t) {
            if (!tryOnNext(t)) {
                upstream.request(1);
            }
        }

        @Override
        public boolean tryOnNext(T t) {
            if (done) {
                return false;
            }
            if (sourceMode != NONE) {
                downstream.onNext(null);
                return true;
            }

            boolean b;

            try {
                b = predicate.test(t);
            } catch (Throwable e) {
                fail(e);
                return true;
            }
            if (b) {
                downstream.onNext(t);
            }
            // This result comes from the predicate alone, because a plain downstream gives no
            // answer of its own.
            return b;
        }

        @Override
        public int requestFusion(int mode) {
            return transitiveBoundaryFusion(mode);
        }

        @Nullable
        @Override
        public T poll() throws Exception {
            QueueSubscription<T> qs = this.qs;
            Predicate<? super T> predicate = this.predicate;

            for (;;) {
                T item = qs.poll();

                if (item == null) {
                    return null;
                }

                if (predicate.test(item)) {
                    return item;
                }

                if (sourceMode == ASYNC) {
                    qs.request(1);
                }
            }
        }
    }
}
