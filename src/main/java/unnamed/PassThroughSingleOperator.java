/*
 * Wraps a Maybe and forwards its subscription, success, error and completion to the downstream
 * observer unchanged. The ForwardingObserver created for each subscription is handed downstream as
 * its Disposable, so disposal is passed back to the source.
 */
package unnamed;

import io.reactivex.MaybeObserver;
import io.reactivex.MaybeSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;

public final class PassThroughSingleOperator<T> extends AbstractMaybeWithUpstream<T, T> {

    public PassThroughSingleOperator(MaybeSource<T> source) {
        super(source);
    }

    @Override
    protected void subscribeActual(MaybeObserver<? super T> observer) {
        source.subscribe(new ForwardingObserver<>(observer));
    }

    static final class ForwardingObserver<T> implements MaybeObserver<T>, Disposable {

        final MaybeObserver<? super T> downstream;

        Disposable upstream;

        ForwardingObserver(MaybeObserver<? super T> observer) {
            this.downstream = observer;
        }

        @Override
        public void onSubscribe(Disposable upstream) {
            // validate refuses a second onSubscribe and disposes the extra Disposable, so
            // downstream sees onSubscribe only once.
            if (DisposableHelper.validate(this.upstream, upstream)) {
                this.upstream = upstream;
                downstream.onSubscribe(this);
            }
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

        @Override
        public void dispose() {
            // Replacing upstream with DISPOSED after disposing keeps later isDisposed calls
            // returning true.
            upstream.dispose();
            upstream = DisposableHelper.DISPOSED;
        }

        @Override
        public boolean isDisposed() {
            return upstream.isDisposed();
        }
    }
}
