package unnamed;

/**
 * Counts the items of a Maybe: 1 when it succeeds and 0 when it completes empty. Errors pass
 * through unchanged.
 */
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
    protected void b1(SingleObserver<? super Long> observer) {
        source.subscribe(new CountObserver(observer));
    }

    static final class CountObserver implements MaybeObserver<Object>, Disposable {

        final SingleObserver<? super Long> downstream;

        Disposable upstream;

        CountObserver(SingleObserver<? super Long> observer) {
            this.downstream = observer;
        }

        @Override
        public void l() {
            upstream.l();
            // Replacing upstream with DISPOSED after l() keeps later d() calls off the released
            // upstream.
            upstream = DisposableHelper.DISPOSED;
        }

        @Override
        public boolean d() {
            return upstream.d();
        }

        @Override
        public void onSubscribe(Disposable d) {
            // validate rejects a second onSubscribe, so upstream is set only once.
            if (DisposableHelper.validate(this.upstream, d)) {
                this.upstream = d;

                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onSuccess(Object value) {
            // Each terminal path drops the upstream reference before signalling downstream. Only
            // one of them runs per subscription.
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
