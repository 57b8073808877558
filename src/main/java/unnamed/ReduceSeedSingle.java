/*
 * Contains a subscriber that reduces a backpressured stream to a single value. It requests every
 * item, folds each one into the seed with the reducer, and hands the final value to a single
 * observer on completion. A null value field doubles as the terminated flag, so items after the
 * end are dropped and later errors go to the global handler.
 */
package unnamed;

import io.reactivex.FlowableSubscriber;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.BiFunction;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.plugins.RxJavaPlugins;
import org.reactivestreams.Subscription;

/**
 * The subscriber behind ScanSeedObservable.
 */
final class ReduceSeedSingle {

    /**
     * Folds every item into value with the reducer and emits the result when the source completes.
     */
    static final class ReduceSeedSubscriber<T, R> implements FlowableSubscriber<T>, Disposable {

        final SingleObserver<? super R> downstream;
        final BiFunction<R, ? super T, R> reducer;
        /**
         * The running accumulator starts at the seed and is set to null once a result or error has
         * gone downstream.
         */
        R value;
        Subscription upstream;

        ReduceSeedSubscriber(SingleObserver<? super R> actual, BiFunction<R, ? super T, R> reducer, R value) {
            this.downstream = actual;
            this.reducer = reducer;
            this.value = value;
        }

        @Override
        public void onSubscribe(Subscription s) {
            if (SubscriptionHelper.validate(upstream, s)) {
                upstream = s;
                downstream.onSubscribe(this);
                // Downstream receives its disposable before any item flows. The request is
                // unbounded because a reduction needs every item and buffers nothing.
                s.request(Long.MAX_VALUE);
            }
        }

        @Override
        public void onNext(T t) {
            R v = value;
            // A null value means the stream has already ended, so a late item is ignored.
            if (v != null) {
                try {
                    value = ObjectHelper.requireNonNull(reducer.apply(v, t), "The reducer returned a null value");
                } catch (Throwable ex) {
                    Exceptions.throwIfFatal(ex);
                    // Upstream is cancelled before the error is reported. onError then nulls
                    // value, so items a misbehaving source still sends are dropped.
                    upstream.cancel();
                    onError(ex);
                }
            }
        }

        @Override
        public void onError(Throwable e) {
            if (value != null) {
                value = null;
                upstream = SubscriptionHelper.CANCELLED;
                downstream.onError(e);
            } else {
                // An error after termination cannot reach the observer, so it goes to
                // RxJavaPlugins.
                RxJavaPlugins.onError(e);
            }
        }

        @Override
        public void onComplete() {
            R v = value;
            // For example, seed 0 and a summing reducer over 1, 2, 3 give 1, 3, 6 and then
            // onSuccess(6). An empty source emits the seed itself.
            if (v != null) {
                value = null;
                upstream = SubscriptionHelper.CANCELLED;
                downstream.onSuccess(v);
            }
        }

        @Override
        public void dispose() {
            upstream.cancel();
            upstream = SubscriptionHelper.CANCELLED;
        }

        @Override
        public boolean isDisposed() {
            // This also reads true after a normal end, since both terminal paths set upstream to
            // CANCELLED.
            return upstream == SubscriptionHelper.CANCELLED;
        }
    }
}
