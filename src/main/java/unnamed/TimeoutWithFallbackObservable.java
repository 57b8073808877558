/*
 * Applies a timeout to a Maybe source. The first item or completion of timeoutPublisher ends the
 * wait and either fails with TimeoutException or switches to the fallback Maybe.
 * TimeoutMainObserver races the source against TimeoutSubscriber by atomically swapping its own
 * Disposable slot to DISPOSED, and only the side that makes that swap signals downstream.
 * FallbackObserver forwards fallback signals unchanged and keeps the fallback's Disposable so
 * dispose() can reach it.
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
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public final class TimeoutWithFallbackObservable<T, U> extends AbstractMaybeWithUpstream<T, T> {

    final Publisher<U> timeoutPublisher;

    final MaybeSource<? extends T> fallback;

    public TimeoutWithFallbackObservable(MaybeSource<T> source, Publisher<U> timeoutPublisher, MaybeSource<? extends T> fallback) {
        super(source);
        this.timeoutPublisher = timeoutPublisher;
        this.fallback = fallback;
    }

    @Override
    protected void subscribeActual(MaybeObserver<? super T> t) {

        TimeoutMainObserver<T, U> parent = new TimeoutMainObserver<T, U>(t, fallback);
        // Downstream gets the parent before either subscription starts, so it can dispose even if
        // the timer or the source signals synchronously.
        t.onSubscribe(parent);

        // The timeout is subscribed before the source, so a timeout publisher that fires
        // synchronously wins the race against a source that would also succeed synchronously.
        timeoutPublisher.subscribe(parent.timeoutSubscriber);

        source.subscribe(parent);
    }

    static final class TimeoutMainObserver<T, U>
            extends AtomicReference<Disposable>
            implements MaybeObserver<T>, Disposable {

        private static final long serialVersionUID = -5955289211445418871L;

        final MaybeObserver<? super T> downstream;

        final TimeoutSubscriber<T, U> timeoutSubscriber;

        final MaybeSource<? extends T> fallback;

        final FallbackObserver<T> fallbackObserver;

        TimeoutMainObserver(MaybeObserver<? super T> actual, MaybeSource<? extends T> fallback) {
            this.downstream = actual;
            this.timeoutSubscriber = new TimeoutSubscriber<T, U>(this);
            this.fallback = fallback;
            // Without a fallback no FallbackObserver is made, and a timeout ends with
            // TimeoutException.
            this.fallbackObserver = fallback != null ? new FallbackObserver<T>(actual) : null;
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(this);
            // Cancels the timer and, after a switch, the fallback subscription too.
            SubscriptionHelper.cancel(timeoutSubscriber);
            if (fallbackObserver != null) {
                DisposableHelper.dispose(fallbackObserver);
            }
        }

        @Override
        public boolean isDisposed() {
            return DisposableHelper.isDisposed(get());
        }

        @Override
        public void onSubscribe(Disposable d) {
            // Holds the source's Disposable; if the slot is already DISPOSED, setOnce disposes the
            // new one at once.
            DisposableHelper.setOnce(this, d);
        }

        @Override
        public void onSuccess(T t) {
            // Stops the timer, and then the getAndSet picks the winner; if onTimeout already won,
            // the value is dropped.
            SubscriptionHelper.cancel(timeoutSubscriber);
            if (getAndSet(DisposableHelper.DISPOSED) != DisposableHelper.DISPOSED) {
                downstream.onSuccess(t);
            }
        }

        @Override
        public void onError(Throwable e) {
            SubscriptionHelper.cancel(timeoutSubscriber);
            if (getAndSet(DisposableHelper.DISPOSED) != DisposableHelper.DISPOSED) {
                downstream.onError(e);
            } else {
                // The race was already lost to the timeout, so the late error goes to
                // RxJavaPlugins.onError.
                RxJavaPlugins.onError(e);
            }
        }

        @Override
        public void onComplete() {
            SubscriptionHelper.cancel(timeoutSubscriber);
            if (getAndSet(DisposableHelper.DISPOSED) != DisposableHelper.DISPOSED) {
                downstream.onComplete();
            }
        }

        /**
         * DisposableHelper.dispose returns true only for the call that changes the slot to
         * DISPOSED, so a source that already finished, or a second timeout signal, does nothing.
         */
        public void onTimeout() {
            if (DisposableHelper.dispose(this)) {

                MaybeSource<? extends T> f = fallback;
                if (f == null) {
                    downstream.onError(new TimeoutException());
                } else {
                    // The fallback's signals go straight to downstream through fallbackObserver,
                    // while the main slot stays DISPOSED.
                    f.subscribe(fallbackObserver);
                }
            }
        }

        /**
         * An error from the timeout publisher fails downstream unless the source already won, in
         * which case it goes to RxJavaPlugins.onError.
         */
        public void onTimeoutError(Throwable ex) {
            if (DisposableHelper.dispose(this)) {
                downstream.onError(ex);
            } else {
                RxJavaPlugins.onError(ex);
            }
        }
    }

    static final class TimeoutSubscriber<T, U> extends AtomicReference<Subscription> implements FlowableSubscriber<Object> {

        private static final long serialVersionUID = 8663801314800248617L;

        final TimeoutMainObserver<T, U> parent;

        TimeoutSubscriber(TimeoutMainObserver<T, U> parent) {
            this.parent = parent;
        }

        @Override
        public void onSubscribe(Subscription s) {
            // Requests Long.MAX_VALUE so the publisher is free to signal; only its first signal
            // matters.
            SubscriptionHelper.setOnce(this, s, Long.MAX_VALUE);
        }

        @Override
        public void onNext(Object t) {
            get().cancel();
            // The cancel before this stops the publisher after its first item, which alone counts
            // as the timeout.
            parent.onTimeout();
        }

        @Override
        public void onError(Throwable e) {
            parent.onTimeoutError(e);
        }

        @Override
        public void onComplete() {
            // Completing without an item also counts as a timeout.
            parent.onTimeout();
        }
    }

    /**
     * Passes fallback signals straight to downstream. It keeps the fallback's Disposable so the
     * main observer's dispose() can dispose it.
     */
    static final class FallbackObserver<T> extends AtomicReference<Disposable> implements MaybeObserver<T> {

        private static final long serialVersionUID = 8663801314800248617L;

        final MaybeObserver<? super T> downstream;

        FallbackObserver(MaybeObserver<? super T> actual) {
            this.downstream = actual;
        }

        @Override
        public void onSubscribe(Disposable d) {
            DisposableHelper.setOnce(this, d);
        }

        @Override
        public void onSuccess(T t) {
            downstream.onSuccess(t);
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
