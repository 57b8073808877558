/*
 * Puts a HideSubscriber between the source and each subscriber, so the downstream only ever sees
 * that wrapper as its Subscription. Requests and cancels go to the real upstream through the
 * wrapper. On error, completion or cancel, both fields are swapped to EmptyComponent placeholders
 * before the final call, so later requests do nothing and the wrapper no longer refers to either
 * side.
 */
package unnamed;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.internal.util.EmptyComponent;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

/**
 * Relays the upstream signals and drops the references to both the upstream
 * and the downstream once terminated or cancelled.
 * @param <T> the value type
 */
public final class FlowableHide<T> extends AbstractFlowableWithUpstream<T, T> {

    public FlowableHide(Flowable<T> source) {
        super(source);
    }

    @Override
    protected void subscribeActual(Subscriber<? super T> s) {
        // The source field comes from AbstractFlowableWithUpstream; each subscribe call wraps the
        // subscriber in its own HideSubscriber.
        source.subscribe(new HideSubscriber<>(s));
    }

    static final class HideSubscriber<T> implements FlowableSubscriber<T>, Subscription {

        Subscriber<? super T> downstream;
        Subscription upstream;

        HideSubscriber(Subscriber<? super T> downstream) {
            this.downstream = downstream;
        }

        @Override
        public void onSubscribe(Subscription s) {
            // SubscriptionHelper.validate rejects a second onSubscribe, so the first upstream is
            // kept and the downstream is told only once.
            if (SubscriptionHelper.validate(upstream, s)) {
                upstream = s;

                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onNext(T t) {
            downstream.onNext(t);
        }

        @Override
        public void onError(Throwable t) {
            // The real downstream is saved in a local before the swap, so the error still reaches
            // it while the fields already point at placeholders.
            Subscriber<? super T> a = downstream;
            upstream = EmptyComponent.INSTANCE;
            downstream = EmptyComponent.asSubscriber();
            a.onError(t);
        }

        @Override
        public void onComplete() {
            Subscriber<? super T> a = downstream;
            upstream = EmptyComponent.INSTANCE;
            downstream = EmptyComponent.asSubscriber();
            a.onComplete();
        }

        @Override
        public void request(long n) {
            // After termination or cancel this goes to EmptyComponent, so late requests are
            // no-ops.
            upstream.request(n);
        }

        @Override
        public void cancel() {
            // The upstream is swapped out before s.cancel runs, so a request made during or after
            // the cancel goes to the placeholder.
            Subscription s = upstream;
            upstream = EmptyComponent.INSTANCE;
            downstream = EmptyComponent.asSubscriber();
            s.cancel();
        }
    }
}
