/*
 * Resubscribes to the source each time it completes, until it has run count times in all, and then
 * completes downstream. One SubscriptionArbiter is given to downstream once and switched to each
 * new upstream subscription, which carries unmet demand across runs. RepeatSubscriber counts the
 * runs left and uses its AtomicInteger value to resubscribe in a loop rather than by recursion.
 */
package unnamed;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.internal.subscriptions.SubscriptionArbiter;
import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import java.util.concurrent.atomic.AtomicInteger;

public final class FlowableRepeatCount<T> extends AbstractFlowableWithUpstream<T, T> {
    final long count;
    public FlowableRepeatCount(Flowable<T> source, long count){
        super(source);
        this.count = count;
    }

    @Override
    public void subscribeActual(Subscriber<? super T> downstream) {
        SubscriptionArbiter arbiter = new SubscriptionArbiter(false);
        downstream.onSubscribe(arbiter);
        long c = count;
        // The first run starts in drain, so only count-1 repeats remain; Long.MAX_VALUE is kept as
        // it is and repeats without end. For example, count 3 gives remaining 2: completions see 2
        // and then 1 and resubscribe, and the third sees 0 and completes downstream.
        long remaining = c ==Long.MAX_VALUE ? c : c-1;
        RepeatSubscriber<T> sourceRepeater = new RepeatSubscriber<>(downstream, remaining, arbiter, source);
        sourceRepeater.drain();
    }

    static final class RepeatSubscriber<T> extends AtomicInteger implements FlowableSubscriber<T> {

        private static final long serialVersionUID = -7098360935104053232L;
        final Subscriber<? super T> downstream;
        final SubscriptionArbiter arbiter;
        final Publisher<? extends T> source;

        long remaining;
        long produced;

        RepeatSubscriber(Subscriber<? super T> downstream, long count, SubscriptionArbiter arbiter, Publisher<? extends T> source) {
            this.downstream = downstream;
            this.arbiter = arbiter;
            this.source = source;
            this.remaining = count;
        }
        @Override
        public void onSubscribe(Subscription subscription) {
            this.arbiter.setSubscription(subscription);
        }

        @Override
        public void onNext(T t) {
            produced++;
            downstream.onNext(t);
        }

        @Override
        public void onError(Throwable t) {
            downstream.onError(t);
        }

        @Override
        public void onComplete() {
            long r = remaining;
            if(r != Long.MAX_VALUE) remaining--;
            if(r != 0) drain();
            else downstream.onComplete();
        }

        void drain(){
            // Only the call that raises the counter from 0 runs the loop. A completion arriving
            // synchronously inside source.subscribe just increments the counter, and addAndGet
            // then sends the loop round again instead of nesting subscriptions.
            if(getAndIncrement()==0){
                int missed = 1;
                for(;;){
                    if(arbiter.isCancelled()) return;
                    long p = produced;
                    // The finished run's item count is deducted from the arbiter before the next
                    // subscription, so the new upstream is asked only for demand still unmet.
                    if(p!=0){
                        produced = 0;
                        arbiter.produced(p);
                    }
                    source.subscribe(this);
                    missed = addAndGet(-missed);
                    if(missed==0) break;
                }

            }
        }
    }
}
