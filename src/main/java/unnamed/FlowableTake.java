/*
 * Passes on at most limit items from the source, then cancels it and completes downstream.
 * TakeSubscriber sits between the source and downstream as both subscriber and subscription: it
 * counts items down, records termination in done, and uses its AtomicBoolean value to detect the
 * first request so that request can be widened.
 */
package unnamed;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.internal.subscriptions.EmptySubscription;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.plugins.RxJavaPlugins;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FlowableTake<T> extends AbstractFlowableWithUpstream<T, T> {
    final long limit;
    public FlowableTake(Flowable<T> source, long limit) {
        super(source);
        this.limit = limit;
    }

    @Override
    protected void subscribeActual(Subscriber<? super T> downstream) {
        source.subscribe(new TakeSubscriber<>(downstream, limit));
    }

    static final class TakeSubscriber<T> extends AtomicBoolean implements FlowableSubscriber<T>, Subscription{

        private static final long serialVersionUID = -5636543848937116287L;
        final Subscriber<? super T> downstream;
        final long maxCount;
        Subscription upstream;
        long remaining;
        boolean done;
        TakeSubscriber(Subscriber<? super T> downstream, long limit){
            this.downstream = downstream;
            this.maxCount = limit;
            this.remaining = limit;
        }
        @Override
        public void onSubscribe(Subscription s) {
            if(SubscriptionHelper.validate(this.upstream, s)){
                this.upstream = s;
                // A limit of 0 cancels the source at once and completes downstream without ever
                // handing it this subscription.
                if(maxCount==0){
                    s.cancel();
                    done = true;
                    EmptySubscription.complete(downstream);
                }
                else{
                    downstream.onSubscribe(this);
                }
            }
        }

        @Override
        public void onNext(T t) {
            if(!done){
                // remaining keeps decreasing even below zero, but an item is forwarded only while
                // the old value was positive. For example, with limit 2: r=2 forwards; r=1
                // forwards, sets stop, cancels upstream and completes.
                long r = remaining;
                remaining = r-1;
                if(r>0){
                    boolean stop = r - 1 == 0;
                    downstream.onNext(t);

                    if(stop){
                        upstream.cancel();
                        // done is set here, so a later onComplete or onNext from the cancelled
                        // upstream is ignored.
                        onComplete();
                    }
                }

            }
        }

        @Override
        public void onError(Throwable t) {
            // Once terminated, errors go to RxJavaPlugins.onError instead of downstream, which has
            // already received its terminal signal.
            if(!done){
                done = true;
                upstream.cancel();
                downstream.onError(t);
            }
            else{
                RxJavaPlugins.onError(t);
            }

        }

        @Override
        public void onComplete() {
            if(!done){
                done = true;
                downstream.onComplete();
            }
        }

        @Override
        public void request(long n) {
            if(!SubscriptionHelper.validate(n)) return;
            // Only the first valid request can win the compareAndSet; every later request passes
            // through unchanged. For example, with limit 5 a first request of 3 is passed as 3.
            if(get()||!compareAndSet(false, true)){
                upstream.request(n);
            }
            else{
                if(n >= this.maxCount){
                    // the first request already covers the limit, so request unbounded
                    upstream.request(Long.MAX_VALUE);
                }
                else{
                    upstream.request(n);
                }
            }
        }

        @Override
        public void cancel() {
            upstream.cancel();
        }
    }
}
