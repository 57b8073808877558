/*
 * Wraps a Maybe source so that an error can be replaced by a second Maybe chosen from that error,
 * while success and completion pass through unchanged. subscribeActual wraps the downstream in an
 * ErrorResumeObserver, which is itself the AtomicReference holding the current Disposable. On a
 * resumable error it asks resumeFunction for a fallback, clears the held upstream Disposable, and
 * subscribes an inner observer that stores the fallback's Disposable in that same reference. A
 * dispose from downstream therefore reaches whichever source is active at that moment.
 */
package unnamed;

import io.reactivex.MaybeObserver;
import io.reactivex.MaybeSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Function;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.functions.ObjectHelper;
import java.util.concurrent.atomic.AtomicReference;

public final class ErrorResumeMaybe<T> extends AbstractMaybeWithUpstream<T, T> {

     /**
      * When false, only subclasses of Exception are resumed, and Error or other Throwable
      * subclasses go straight downstream.
      */
     final boolean fallbackOnException;

     final Function<? super Throwable, ? extends MaybeSource<? extends T>> resumeFunction;

    public ErrorResumeMaybe(MaybeSource<T> source,
                                         Function<? super Throwable, ? extends MaybeSource<? extends T>> resumeFunction, boolean fallbackOnException) {
        super(source);
        this.resumeFunction = resumeFunction;
        this.fallbackOnException = fallbackOnException;
    }

    @Override
    protected void subscribeActual(MaybeObserver<? super T> observer) {
        source.subscribe(new ErrorResumeObserver<T>(observer, resumeFunction, fallbackOnException));
    }

    static final class ErrorResumeObserver<T> extends AtomicReference<Disposable>
    implements MaybeObserver<T>, Disposable {
        private static final long serialVersionUID = 2026620218879969836L;

         final MaybeObserver<? super T> downstream;
         final Function<? super Throwable, ? extends MaybeSource<? extends T>> resumeFunction;

         final boolean fallbackOnException;

        ErrorResumeObserver(MaybeObserver<? super T> actual, Function<? super Throwable, ? extends MaybeSource<? extends T>> resumeFunction, boolean fallbackOnException) {
            this.downstream = actual;
            this.resumeFunction = resumeFunction;
            this.fallbackOnException = fallbackOnException;
        }

        @Override
        public void onSubscribe(Disposable d) {
            // setOnce accepts only the first Disposable, so a repeated onSubscribe does not
            // announce this observer to the downstream a second time.
            if (DisposableHelper.setOnce(this, d)) {
                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onSuccess(T value) {
            downstream.onSuccess(value);
        }

        @Override
        public void onError(Throwable e) {
            // Example: with fallbackOnException false, an AssertionError (an Error) is forwarded
            // as it is, while an IOException goes on to resumeFunction.
            if (!fallbackOnException && !(e instanceof Exception)) {
                downstream.onError(e);
                return;
            }

            MaybeSource<? extends T> m;

            try {
                m = ObjectHelper.requireNonNull(resumeFunction.apply(e), "The resumeFunction returned a null MaybeSource");
            } catch (Throwable ex) {
                Exceptions.throwIfFatal(ex);
                downstream.onError(new CompositeException(e, ex));
                return;
            }

            // replace sets the slot to null without disposing the finished upstream, so the inner
            // observer's setOnce can store the fallback's Disposable. If the slot is already
            // disposed it stays disposed, and the fallback is still subscribed, but setOnce then
            // disposes its Disposable at once.
            DisposableHelper.replace(this, null);

            ErrorResumeInnerObserver<T> inner = new ErrorResumeInnerObserver<T>(downstream, this);

            m.subscribe(inner);
        }

        @Override
        public void onComplete() {
            downstream.onComplete();
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(this);
        }

        @Override
        public boolean isDisposed() {
            return DisposableHelper.isDisposed(get());
        }

        /**
         * Forwards every signal of the fallback source straight to the downstream. Its only extra
         * job is to store its Disposable in parent, so that the outer observer's dispose and
         * isDisposed cover the fallback too.
         */
        static final class ErrorResumeInnerObserver<T> implements MaybeObserver<T> {
             final MaybeObserver<? super T> downstream;

             final AtomicReference<Disposable> parent;

            ErrorResumeInnerObserver(MaybeObserver<? super T> actual, AtomicReference<Disposable> parent) {
                this.downstream = actual;
                this.parent = parent;
            }

            @Override
            public void onSubscribe(Disposable d) {
                DisposableHelper.setOnce(parent, d);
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
}
