/*
 * Wraps an ObservableSource as a Flowable. Each subscription creates a SourceSubscriber that
 * observes the source and is itself handed to the downstream subscriber as its Subscription.
 * Items, errors and completion pass straight through, and cancelling disposes the source's
 * Disposable.
 */
package unnamed;

import io.reactivex.Flowable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

public final class SourceFlowable<T> extends Flowable<T> {
    private final ObservableSource<T> source;

    public SourceFlowable(ObservableSource<T> source) {
        this.source = source;
    }

    @Override
    protected void subscribeActual(Subscriber<? super T> reactiveFlowable) {
        source.subscribe(new SourceSubscriber<T>(reactiveFlowable));
    }

    /**
     * Bridges an ObservableSource observer to a downstream subscriber by passing every signal straight
     * through.
     */
    static class SourceSubscriber<T> implements Observer<T>, Subscription {

        private final Subscriber<? super T> downstream;

        SourceSubscriber(Subscriber<? super T> downstream) {
            this.downstream = downstream;
        }

        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
        }

        private Disposable subscription;

        @Override
        public void onSubscribe(Disposable d) {
            // onSubscribe must run before cancel, because cancel disposes the Disposable stored
            // here. Downstream receives this object only after it is stored.
            subscription = d;
            downstream.onSubscribe(this);
        }

        @Override
        public void cancel() {
            subscription.dispose();
        }

        @Override
        public void onNext(T t) {
            downstream.onNext(t);
        }

        @Override
        public void onComplete() {
            downstream.onComplete();
        }

        @Override
        public void request(long n) {
        }
    }
}
