/*
 * Defers subscribing to a Maybe until a Publisher signals. The publisher other is subscribed
 * first; its first item or its completion cancels it and subscribes the Maybe, whose result then
 * reaches the downstream observer unchanged. An error from other before that point goes downstream
 * instead, and the Maybe is never subscribed. TakeUntilMainObserver watches other and is the
 * Disposable given downstream. OtherObserver relays the Maybe's signals and holds its Disposable.
 */
package unnamed;

import io.reactivex.FlowableSubscriber;
import io.reactivex.MaybeObserver;
import io.reactivex.MaybeSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.plugins.RxJavaPlugins;
import org.reactivestreams.Publisher;
import org.reactivestreams.Subscription;
import java.util.concurrent.atomic.AtomicReference;

public final class TakeUntilSingleOperator<T, U> extends AbstractMaybeWithUpstream<T, T> {

    final Publisher<U> other;

    public TakeUntilSingleOperator(MaybeSource<T> source, Publisher<U> other) {
        super(source);
        this.other = other;
    }

    @Override
    protected void subscribeActual(MaybeObserver<? super T> observer) {
        // Only other is subscribed here; the Maybe waits in the main observer until other signals.
        other.subscribe(new TakeUntilMainObserver<>(observer, source));
    }

    static final class TakeUntilMainObserver<T>
            implements FlowableSubscriber<Object>, Disposable {

        final OtherObserver<T> otherObserver;

        Subscription upstream;

        MaybeSource<T> source;

        TakeUntilMainObserver(MaybeObserver<? super T> downstream, MaybeSource<T> source) {
            this.otherObserver = new OtherObserver<>(downstream);
            this.source = source;
        }

        @Override
        public void onSubscribe(Subscription s) {
            if (SubscriptionHelper.validate(upstream, s)) {
                upstream = s;

                otherObserver.downstream.onSubscribe(this);

                // The request is unbounded, though only the first onNext or onComplete is acted
                // on.
                s.request(Long.MAX_VALUE);
            }
        }

        @Override
        public void onNext(Object t) {
            // CANCELLED marks that other has already fired, so a further item does not subscribe
            // the Maybe again.
            if (upstream != SubscriptionHelper.CANCELLED) {
                upstream.cancel();
                upstream = SubscriptionHelper.CANCELLED;
                subscribeToSource();
            }
        }

        @Override
        public void onError(Throwable t) {
            if (upstream != SubscriptionHelper.CANCELLED) {
                upstream = SubscriptionHelper.CANCELLED;
                otherObserver.downstream.onError(t);
            } else {
                // An error from other after it was cancelled cannot go downstream, so it goes to
                // the global RxJava error handler.
                RxJavaPlugins.onError(t);
            }
        }

        @Override
        public void onComplete() {
            if (upstream != SubscriptionHelper.CANCELLED) {
                upstream = SubscriptionHelper.CANCELLED;
                subscribeToSource();
            }
        }

        @Override
        public void dispose() {
            // Works in either stage: cancelling an already cancelled other does nothing, and
            // disposing OtherObserver's reference ends the Maybe's subscription or leaves DISPOSED
            // for a later one.
            upstream.cancel();
            upstream = SubscriptionHelper.CANCELLED;
            DisposableHelper.dispose(otherObserver);
        }

        @Override
        public boolean isDisposed() {
            return DisposableHelper.isDisposed(otherObserver.get());
        }

        void subscribeToSource() {
            MaybeSource<T> src = this.source;
            this.source = null;
            src.subscribe(otherObserver);
        }
    }

    static final class OtherObserver<T> extends AtomicReference<Disposable>
            implements MaybeObserver<T> {

        private static final long serialVersionUID = 706635022205076709L;

        final MaybeObserver<? super T> downstream;

        OtherObserver(MaybeObserver<? super T> actual) {
            this.downstream = actual;
        }

        @Override
        public void onSubscribe(Disposable d) {
            // setOnce keeps the first Disposable; if dispose already ran, the incoming one is
            // disposed at once.
            DisposableHelper.setOnce(this, d);
        }

        @Override
        public void onSuccess(T value) {
            downstream.onSuccess(value);
        }

        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
        }

        @Override
        public void onComplete() {
            downstream.onComplete();
        }
    }
}
