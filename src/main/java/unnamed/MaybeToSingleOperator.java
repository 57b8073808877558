/*
 * Adapts a Maybe into a Single. A success or error from the Maybe passes on unchanged. An empty
 * completion becomes a success carrying defaultValue, or a NoSuchElementException when
 * defaultValue is null. Each subscription creates one DefaultValueObserver, which observes the
 * Maybe and is also the Disposable the downstream receives, so disposing downstream reaches the
 * Maybe's own disposable.
 */
package unnamed;

import io.reactivex.MaybeObserver;
import io.reactivex.MaybeSource;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.fuseable.HasUpstreamMaybeSource;
import java.util.NoSuchElementException;

public final class MaybeToSingleOperator<T> extends Single<T>
        implements HasUpstreamMaybeSource<T> {

    final MaybeSource<T> source;
    final T defaultValue;

    public MaybeToSingleOperator(MaybeSource<T> source, T defaultValue) {
        this.source = source;
        this.defaultValue = defaultValue;
    }

    @Override
    public MaybeSource<T> source() {
        return source;
    }

    @Override
    protected void subscribeActual(SingleObserver<? super T> observer) {
        source.subscribe(new DefaultValueObserver<>(observer, this.defaultValue));
    }

    static final class DefaultValueObserver<T> implements MaybeObserver<T>, Disposable {

        final SingleObserver<? super T> downstream;

        final T defaultValue;

        Disposable upstream;

        DefaultValueObserver(SingleObserver<? super T> downstream, T defaultValue) {
            this.downstream = downstream;
            this.defaultValue = defaultValue;
        }

        @Override
        public void onSubscribe(Disposable upstream) {
            // validate refuses a second onSubscribe and disposes the newcomer, so upstream is set
            // once and downstream hears of the subscription once.
            if (DisposableHelper.validate(this.upstream, upstream)) {
                this.upstream = upstream;
                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onSuccess(T value) {
            // Swapping in DISPOSED before signalling makes isDisposed report true after the
            // terminal event without touching the finished upstream.
            upstream = DisposableHelper.DISPOSED;
            downstream.onSuccess(value);
        }

        @Override
        public void onError(Throwable e) {
            upstream = DisposableHelper.DISPOSED;
            downstream.onError(e);
        }

        @Override
        public void onComplete() {
            upstream = DisposableHelper.DISPOSED;
            T v = defaultValue;
            // For example, with a default of 0 an empty Maybe yields success(0); with a null
            // default it yields the error below.
            if (v != null) {
                downstream.onSuccess(v);
            } else {
                downstream.onError(new NoSuchElementException("The MaybeSource is empty"));
            }
        }

        @Override
        public void dispose() {
            upstream.dispose();
            upstream = DisposableHelper.DISPOSED;
        }

        @Override
        public boolean isDisposed() {
            return upstream.isDisposed();
        }
    }

}
