/*
 * The main observer stores the Maybe's success value or error in a shared OtherObserver, then
 * subscribes that OtherObserver to the other Publisher. Nothing reaches downstream before that
 * point. OtherObserver requests without limit, cancels the other Publisher on its first item, and
 * then replays the stored signal. An error from the other Publisher is reported instead, combined
 * with any stored error. Disposal is tracked through OtherObserver's subscription slot.
 */
package unnamed;

import io.reactivex.FlowableSubscriber;
import io.reactivex.MaybeObserver;
import io.reactivex.MaybeSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import org.reactivestreams.Publisher;
import org.reactivestreams.Subscription;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds back the signal of the source until the other sequence signals an item or completes.
 *
 * @param <T> the value type
 * @param <U> the other value type (irrelevant)
 */
public final class MaybeTakeUntilPublisher<T, U> extends AbstractMaybeWithUpstream<T, T> {

    final Publisher<U> other;

    public MaybeTakeUntilPublisher(MaybeSource<T> source, Publisher<U> other) {
        super(source);
        this.other = other;
    }

    @Override
    protected void subscribeActual(MaybeObserver<? super T> s) {
        source.subscribe(new TakeUntilMainObserver<T, U>(s, other));
    }

    static final class TakeUntilMainObserver<T, U> implements MaybeObserver<T>, Disposable {

        /**
         * Holds both the downstream observer and the stored result, so the main observer reaches
         * downstream only through it.
         */
        final OtherObserver<T> otherObserver;

        final Publisher<U> other;

        Disposable upstream;

        TakeUntilMainObserver(MaybeObserver<? super T> actual, Publisher<U> other) {
            this.otherObserver = new OtherObserver<T>(actual);
            this.other = other;
        }

        @Override
        public void onSubscribe(Disposable d) {
            if (DisposableHelper.validate(upstream, d)) {
                upstream = d;

                // Downstream receives this object as its Disposable, so dispose covers both the
                // main source and the other Publisher.
                otherObserver.downstream.onSubscribe(this);
            }
        }

        @Override
        public void onSuccess(T t) {
            // Marks upstream finished before subscribing to the other Publisher, so a later
            // dispose only meets the DISPOSED marker. Example: the source succeeds with 5 and the
            // other emits one item, so downstream gets onSuccess(5).
            upstream = DisposableHelper.DISPOSED;
            otherObserver.value = t;
            subscribeNext();
        }

        void subscribeNext() {
            other.subscribe(otherObserver);
        }

        @Override
        public void onError(Throwable t) {
            upstream = DisposableHelper.DISPOSED;
            // The error is only stored here. Downstream sees it once the other Publisher emits or
            // completes.
            otherObserver.error = t;
            subscribeNext();
        }

        @Override
        public void onComplete() {
            upstream = DisposableHelper.DISPOSED;
            // Nothing is stored, so when the other Publisher ends, OtherObserver finds value and
            // error both null and calls onComplete downstream.
            subscribeNext();
        }

        @Override
        public boolean isDisposed() {
            // True once the other subscription slot holds CANCELLED, set either by dispose or by
            // the first item from the other Publisher.
            return otherObserver.get() == SubscriptionHelper.CANCELLED;
        }

        @Override
        public void dispose() {
            upstream.dispose();
            upstream = DisposableHelper.DISPOSED;
            SubscriptionHelper.cancel(otherObserver);
        }
    }

    static final class OtherObserver<T> extends AtomicReference<Subscription>
    implements FlowableSubscriber<Object> {

        private static final long serialVersionUID = -1215060610805418006L;

        final MaybeObserver<? super T> downstream;

        T value;

        Throwable error;

        OtherObserver(MaybeObserver<? super T> actual) {
            this.downstream = actual;
        }

        @Override
        public void onNext(Object t) {
            Subscription upstream = get();
            if (upstream != SubscriptionHelper.CANCELLED) {
                // The slot is marked cancelled before cancelling, so later items fail the check
                // above and are dropped. The first item then counts as completion.
                lazySet(SubscriptionHelper.CANCELLED);
                upstream.cancel();
                onComplete();
            }
        }

        @Override
        public void onError(Throwable t) {
            Throwable e = error;
            if (e == null) {
                downstream.onError(t);
            } else {
                // Both errors survive: a stored source error E1 and an error E2 from the other
                // Publisher arrive together as CompositeException(E1, E2).
                downstream.onError(new CompositeException(e, t));
            }
        }

        @Override
        public void onComplete() {
            Throwable e = error;
            if (e != null) {
                downstream.onError(e);
            } else {
                // A null value means the source completed empty, so downstream gets onComplete.
                T v = value;
                if (v != null) {
                    downstream.onSuccess(v);
                } else {
                    downstream.onComplete();
                }
            }
        }

        @Override
        public void onSubscribe(Subscription s) {
            // Stores the subscription once and requests Long.MAX_VALUE. If dispose has already
            // cancelled the slot, setOnce cancels the new subscription instead.
            SubscriptionHelper.setOnce(this, s, Long.MAX_VALUE);
        }
    }
}
