/*
 * Turns a Publisher into a Single that emits the last item of the stream, or a default value when
 * the stream completes with no items. The subscriber requests everything, keeps overwriting a
 * single slot, and signals the Single only on completion or error.
 */
package unnamed;

import io.reactivex.FlowableSubscriber;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import org.reactivestreams.Publisher;
import org.reactivestreams.Subscription;
import java.util.NoSuchElementException;

public final class ToSingleWithDefault<T> extends Single<T> {

    final Publisher<T> source;

    final T defaultValue;

    public ToSingleWithDefault(Publisher<T> source, T defaultValue) {
        this.source = source;
        this.defaultValue = defaultValue;
    }

    @Override
    protected void subscribeActual(SingleObserver<? super T> observer) {
        source.subscribe(new ToSingleSubscriber<T>(observer, defaultValue));
    }

    static final class ToSingleSubscriber<T> implements FlowableSubscriber<T>, Disposable {

        final SingleObserver<? super T> downstream;

        final T defaultValue;

        Subscription upstream;

        T value;

        ToSingleSubscriber(SingleObserver<? super T> observer, T defaultValue) {
            this.downstream = observer;
            this.defaultValue = defaultValue;
        }

        @Override
        public void dispose() {
            upstream.cancel();
            upstream = SubscriptionHelper.CANCELLED;
        }

        @Override
        public boolean isDisposed() {
            return upstream == SubscriptionHelper.CANCELLED;
        }

        @Override
        public void onSubscribe(Subscription s) {
            // validate rejects a second subscription, so the first upstream is kept. The
            // downstream gets its Disposable before the unbounded request, so it can cancel before
            // any item arrives.
            if (SubscriptionHelper.validate(this.upstream, s)) {
                this.upstream = s;
                downstream.onSubscribe(this);
                s.request(Long.MAX_VALUE);
            }
        }

        @Override
        public void onNext(T item) {
            // Each item overwrites the one before it. For items 1, 2 and 3, the Single succeeds
            // with 3.
            value = item;
        }

        @Override
        public void onError(Throwable throwable) {
            // Marking the upstream cancelled makes isDisposed true after the stream ends, and the
            // stored item is dropped.
            upstream = SubscriptionHelper.CANCELLED;
            value = null;
            downstream.onError(throwable);
        }

        @Override
        public void onComplete() {
            upstream = SubscriptionHelper.CANCELLED;
            T v = value;
            // With no item, a non-null default succeeds. With a null default, the Single ends with
            // NoSuchElementException.
            if (v != null) {
                value = null;
                downstream.onSuccess(v);
            } else {
                v = defaultValue;
                if (v != null) {
                    downstream.onSuccess(v);
                } else {
                    downstream.onError(new NoSuchElementException());
                }
            }
        }
    }
}
