package unnamed;

public final class SourceFlowable<T> extends ReactiveSource<T> {
    private final SourceOrigin<T> source;

    public SourceFlowable(SourceOrigin<T> source) {
        this.source = source;
    }

    @Override
    protected void subscribeActual(DownstreamSubscriber<? super T> reactiveFlowable) {
        source.subscribe(new SourceSubscriber<T>(reactiveFlowable));
    }

    /**
     * Bridges a SourceOrigin observer to a downstream subscriber by passing every signal straight
     * through.
     */
    static class SourceSubscriber<T> implements SourceObserver<T>, UpstreamSubscription {

        private final DownstreamSubscriber<? super T> downstream;

        SourceSubscriber(DownstreamSubscriber<? super T> downstream) {
            this.downstream = downstream;
        }

        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
        }

        private Disposable subscription;

        @Override
        public void onSubscribe(Disposable d) {
            subscription = d;
            downstream.onSubscribe(this);
        }

        @Override
        public void cancel() {
            // Valid only after onSubscribe has stored the Disposable; before that this throws.
            subscription.dispose();
        }

        @Override
        public void onNext(T t) {
            downstream.onNext(t);
        }

        @Override
        public void onComplete() {
            downstream.onComplete();
        }

        @Override
        public void request(long n) {
        }
    }
}
