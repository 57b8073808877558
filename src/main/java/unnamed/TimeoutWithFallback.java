/*
 * Applies a timeout to a Maybe, where whichever finishes first, the main source or a separate
 * timeout source, decides the outcome. TimeoutMainObserver holds the main upstream in its
 * AtomicReference and swaps it atomically to DISPOSED, so only the first finisher reaches the
 * downstream. TimeoutObserver forwards the timeout source's signals to it. FallbackObserver relays
 * the fallback Maybe straight to the downstream after a timeout.
 */
package unnamed;

import io.reactivex.MaybeObserver;
import io.reactivex.MaybeSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.plugins.RxJavaPlugins;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public final class TimeoutWithFallback<T, U> extends AbstractMaybeWithUpstream<T, T> {

    final MaybeSource<U> timeoutSource;
    final MaybeSource<? extends T> fallback;

    /**
     * @param source the main source
     * @param timeoutSource signals the timeout when it succeeds or completes
     * @param fallback subscribed to on timeout; if null, a TimeoutException is signalled instead
     */
    public TimeoutWithFallback(MaybeSource<T> source, MaybeSource<U> timeoutSource,
                               MaybeSource<? extends T> fallback) {
        super(source);
        this.timeoutSource = timeoutSource;
        this.fallback = fallback;
    }

    @Override
    protected void subscribeActual(final MaybeObserver<? super T> observer) {

        final TimeoutMainObserver<T, U> parent = new TimeoutMainObserver<T, U>(observer, fallback);
        // The downstream gets the disposable before either source is subscribed, so it can cancel
        // both at any time.
        observer.onSubscribe(parent);

        // The timeout source is subscribed first; if it fires at once, the main observer is
        // already disposed, and setOnce then disposes the main upstream as soon as it arrives.
        timeoutSource.subscribe(parent.timeoutObserver);

        source.subscribe(parent);
    }

    // Inner Classes

    static final class TimeoutMainObserver<T, U> extends AtomicReference<Disposable>
            implements MaybeObserver<T>, Disposable {

        private static final long serialVersionUID = -5955289211445418871L;

        final MaybeObserver<? super T> downstream;

        final TimeoutObserver<T, U> timeoutObserver;

        final MaybeSource<? extends T> fallback;

        final FallbackObserver<T> fallbackObserver;

        TimeoutMainObserver(MaybeObserver<? super T> observer, MaybeSource<? extends T> fallback) {
            this.downstream = observer;
            this.timeoutObserver = new TimeoutObserver<T, U>(this);
            this.fallback = fallback;
            // Created only when there is a fallback, and onTimeout and dispose use it only in that
            // case.
            this.fallbackObserver = fallback != null ? new FallbackObserver<T>(observer) : null;
        }

        @Override
        public void onSubscribe(Disposable d) {
            DisposableHelper.setOnce(this, d);
        }

        @Override
        public void onSuccess(T value) {
            // The timeout is cancelled first, so it can no longer fire for a finished main source.
            DisposableHelper.dispose(timeoutObserver);
            // getAndSet returns the old value; only the call that finds it not yet DISPOSED
            // forwards, so a value arriving after the timeout is dropped.
            if (getAndSet(DisposableHelper.DISPOSED) != DisposableHelper.DISPOSED) {
                downstream.onSuccess(value);
            }
        }

        @Override
        public void onError(Throwable e) {
            DisposableHelper.dispose(timeoutObserver);
            if (getAndSet(DisposableHelper.DISPOSED) != DisposableHelper.DISPOSED) {
                downstream.onError(e);
            } else {
                // An error that loses the race cannot reach the downstream, so it goes to the
                // global handler.
                RxJavaPlugins.onError(e);
            }
        }

        @Override
        public void onComplete() {
            DisposableHelper.dispose(timeoutObserver);
            if (getAndSet(DisposableHelper.DISPOSED) != DisposableHelper.DISPOSED) {
                downstream.onComplete();
            }
        }

        /**
         * Cancels the main source, the timeout and any running fallback.
         */
        @Override
        public void dispose() {
            DisposableHelper.dispose(this);
            DisposableHelper.dispose(timeoutObserver);
            FallbackObserver<T> fobs = this.fallbackObserver;
            if (fobs != null) {
                DisposableHelper.dispose(fobs);
            }
        }

        @Override
        public boolean isDisposed() {
            return DisposableHelper.isDisposed(get());
        }

        public void onTimeout() {
            // dispose returns true only for the call that actually disposed the main upstream, so
            // a timeout after the main source finished does nothing.
            if (DisposableHelper.dispose(this)) {
                MaybeSource<? extends T> fb = fallback;
                if (fb == null) {
                    downstream.onError(new TimeoutException());
                } else {
                    // From here the fallback's signals go straight downstream, and the main
                    // observer takes no further part.
                    fb.subscribe(fallbackObserver);
                }
            }
        }

        /**
         * A failing timeout source ends the stream with its error, provided the main source has
         * not finished yet.
         */
        public void onTimeoutError(Throwable err) {
            if (DisposableHelper.dispose(this)) {
                downstream.onError(err);
            } else {
                RxJavaPlugins.onError(err);
            }
        }
    }

    static final class TimeoutObserver<T, U> extends AtomicReference<Disposable> implements MaybeObserver<Object> {

        private static final long serialVersionUID = 8663801314800248617L;

        final TimeoutMainObserver<T, U> parent;

        TimeoutObserver(TimeoutMainObserver<T, U> parent) {
            this.parent = parent;
        }

        @Override
        public void onSubscribe(Disposable d) {
            DisposableHelper.setOnce(this, d);
        }

        @Override
        public void onSuccess(Object value) {
            // The emitted value is ignored; only the fact that the timeout source finished
            // matters.
            parent.onTimeout();
        }

        @Override
        public void onError(Throwable e) {
            parent.onTimeoutError(e);
        }

        @Override
        public void onComplete() {
            parent.onTimeout();
        }
    }

    /**
     * Forwards every terminal signal of the fallback unchanged to the original downstream.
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
