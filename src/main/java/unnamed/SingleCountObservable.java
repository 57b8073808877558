/*
 * Counts the items of a Maybe source as a Single of Long: a success gives 1, completion without a
 * value gives 0, and an error passes through. CountObserver subscribes to the source and hands
 * itself to the downstream as the Disposable. It marks its upstream as disposed once a terminal
 * signal arrives.
 */
package unnamed;

import io.reactivex.MaybeObserver;
import io.reactivex.MaybeSource;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.fuseable.HasUpstreamMaybeSource;

public final class SingleCountObservable<T> extends Single<Long> implements HasUpstreamMaybeSource<T> {

    final MaybeSource<T> source;

    public SingleCountObservable(MaybeSource<T> source) {
        this.source = source;
    }

    @Override
    public MaybeSource<T> source() {
        return source;
    }

    @Override
    protected void subscribeActual(SingleObserver<? super Long> observer) {
        source.subscribe(new CountObserver(observer));
    }

    static final class CountObserver implements MaybeObserver<Object>, Disposable {

        final SingleObserver<? super Long> downstream;

        /**
         * Null until onSubscribe, and set to DISPOSED once a terminal signal or dispose() happens.
         */
        Disposable upstream;

        CountObserver(SingleObserver<? super Long> observer) {
            this.downstream = observer;
        }

        @Override
        public void dispose() {
            upstream.dispose();
            // Replacing upstream with DISPOSED after dispose() keeps later isDisposed() calls off the released
            // upstream.
            upstream = DisposableHelper.DISPOSED;
        }

        @Override
        public boolean isDisposed() {
            return upstream.isDisposed();
        }

        @Override
        public void onSubscribe(Disposable d) {
            // validate() rejects a second onSubscribe by disposing the new Disposable, so
            // downstream gets onSubscribe only once.
            if (DisposableHelper.validate(this.upstream, d)) {
                this.upstream = d;

                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onSuccess(Object value) {
            // For example, a Maybe that emits "x" gives 1L; the value itself is never inspected.
            upstream = DisposableHelper.DISPOSED;
            downstream.onSuccess(1L);
        }

        @Override
        public void onComplete() {
            upstream = DisposableHelper.DISPOSED;
            downstream.onSuccess(0L);
        }

        @Override
        public void onError(Throwable e) {
            upstream = DisposableHelper.DISPOSED;
            downstream.onError(e);
        }
    }
}
