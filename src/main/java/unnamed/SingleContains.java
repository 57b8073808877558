/*
 * Turns a Maybe into a Single that reports whether the Maybe's one item equals a given value.
 * ContainsObserver sits between the source and the subscriber, passes the upstream Disposable
 * through itself, and maps each of the three Maybe outcomes to one Single outcome.
 */
package unnamed;

import io.reactivex.MaybeObserver;
import io.reactivex.MaybeSource;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.fuseable.HasUpstreamMaybeSource;

public final class SingleContains<T> extends Single<Boolean> implements HasUpstreamMaybeSource<T> {

    final MaybeSource<T> source;

    /**
     * Compared with ObjectHelper.equals, which is null-safe, so a null value is allowed and simply
     * never matches a Maybe item.
     */
    final Object value;

    /**
     * Constructs a SingleContains instance with the given source and value.
     * @param source the source whose item is checked
     * @param value the value to compare against the item
     */
    public SingleContains(MaybeSource<T> source, Object value) {
        this.source = source;
        this.value = value;
    }

    /**
     * Exposes the upstream Maybe to RxJava operators that look for it.
     */
    @Override
    public MaybeSource<T> source() {
        return source;
    }

    @Override
    protected void subscribeActual(SingleObserver<? super Boolean> observer) {
        source.subscribe(new ContainsObserver(observer, value));
    }

    static final class ContainsObserver implements MaybeObserver<Object>, Disposable {

        final SingleObserver<? super Boolean> downstream;

        final Object value;

        Disposable upstream;

        ContainsObserver(SingleObserver<? super Boolean> downstream, Object value) {
            this.downstream = downstream;
            this.value = value;
        }

        @Override
        public void onSubscribe(Disposable d) {
            if (DisposableHelper.validate(this.upstream, d)) {
                this.upstream = d;

                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onSuccess(Object v) {
            // Dropping the upstream reference after a terminal event makes isDisposed report true
            // afterwards.
            upstream = DisposableHelper.DISPOSED;
            // Uses equals, so types must match: Integer 5 against value 5 gives true, but Integer
            // 5 against Long 5L gives false.
            downstream.onSuccess(ObjectHelper.equals(v, value));
        }

        @Override
        public void onError(Throwable e) {
            upstream = DisposableHelper.DISPOSED;
            downstream.onError(e);
        }

        @Override
        public void onComplete() {
            upstream = DisposableHelper.DISPOSED;
            // An empty Maybe has no item, so the answer is false rather than an error.
            downstream.onSuccess(false);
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
