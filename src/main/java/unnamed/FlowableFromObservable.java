/*
 * Turns an upstream Flowable that is read without limit into one that honours downstream demand by
 * failing instead of buffering. The subscriber requests Long.MAX_VALUE upstream and counts
 * downstream requests in its own AtomicLong state. Each item passes only while that count is above
 * zero, and it decrements the count. An item that arrives with no outstanding request cancels
 * upstream and ends the stream with MissingBackpressureException. A done flag keeps terminal
 * signals to one, and late errors go to RxJavaPlugins.
 */
package unnamed;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.exceptions.MissingBackpressureException;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.internal.util.BackpressureHelper;
import io.reactivex.plugins.RxJavaPlugins;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import java.util.concurrent.atomic.AtomicLong;

public final class FlowableFromObservable<T> extends AbstractFlowableWithUpstream<T, T> {

    public FlowableFromObservable(Flowable<T> source) {
        super(source);
    }

    @Override
    protected void subscribeActual(Subscriber<? super T> s) {
        source.subscribe(new FromObservableSubscriber<T>(s));
    }

    static final class FromObservableSubscriber<T>
    extends AtomicLong
    implements FlowableSubscriber<T>, Subscription {

        private static final long serialVersionUID = -3176480756392482682L;

        final Subscriber<? super T> downstream;

        Subscription upstream;

        boolean done;

        FromObservableSubscriber(Subscriber<? super T> actual) {
            this.downstream = actual;
        }

        @Override
        public void onSubscribe(Subscription s) {
            if (SubscriptionHelper.validate(upstream, s)) {
                upstream = s;

                // Downstream gets its Subscription before upstream is asked for items, so it can
                // request before the first item arrives.
                downstream.onSubscribe(this);

                s.request(Long.MAX_VALUE);
            }
        }

        @Override
        public void onNext(T t) {
            if (done) {
                return;
            }
            // Example: after request(2), three items take the count from 2 to 1, then 1 to 0, and
            // the third reaches the else branch. BackpressureHelper leaves a count of
            // Long.MAX_VALUE unchanged, so an unbounded request never runs out.
            if (get() != 0) {
                downstream.onNext(t);

                BackpressureHelper.produced(this, 1);
            } else {
                // Upstream is cancelled before onError sets done, so no further items arrive after
                // the failure.
                upstream.cancel();
                onError(new MissingBackpressureException("could not emit value due to lack of requests"));
            }
        }

        @Override
        public void onError(Throwable t) {
            if (done) {
                RxJavaPlugins.onError(t);
                return;
            }

            done = true;

            downstream.onError(t);
        }

        @Override
        public void onComplete() {
            if (done) {
                return;
            }

            done = true;

            downstream.onComplete();
        }

        @Override
        public void request(long n) {
            if (SubscriptionHelper.validate(n)) {
                // Adds to the outstanding count, capping at Long.MAX_VALUE instead of overflowing.
                // Zero or negative n is rejected by validate and changes nothing.
                BackpressureHelper.add(this, n);
            }
        }

        @Override
        public void cancel() {
            upstream.cancel();
        }
    }
}
