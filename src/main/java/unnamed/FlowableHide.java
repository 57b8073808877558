package unnamed;

/**
 * Relays the upstream signals and drops the references to both the upstream
 * and the downstream once terminated or cancelled.
 * @param <T> the value type
 */
public final class FlowableHide<T> extends AbstractFlowable<T, T> {

    public FlowableHide(ReactiveSource<T> source) {
        super(source);
    }

    @Override
    protected void subscribeActual(DownstreamSubscriber<? super T> s) {
        source.subscribe(new HideSubscriber<>(s));
    }

    /**
     * Acts as both the upstream's subscriber and the downstream's subscription, so neither side
     * holds the other directly.
     */
    static final class HideSubscriber<T> implements FlowableSubscriber<T>, UpstreamSubscription {

        DownstreamSubscriber<? super T> downstream;
        UpstreamSubscription upstream;

        HideSubscriber(DownstreamSubscriber<? super T> downstream) {
            this.downstream = downstream;
        }

        @Override
        public void onSubscribe(UpstreamSubscription s) {
            // A second onSubscribe is rejected here and never reaches downstream.
            if (SubscriptionHelper.validate(upstream, s)) {
                upstream = s;

                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onNext(T t) {
            downstream.onNext(t);
        }

        @Override
        public void onError(Throwable t) {
            // Captured before the fields are swapped so the terminal signal still reaches the real
            // subscriber while the references are already dropped.
            DownstreamSubscriber<? super T> a = downstream;
            upstream = EmptySubscription.INSTANCE;
            downstream = EmptySubscription.asSubscriber();
            a.onError(t);
        }

        @Override
        public void onComplete() {
            DownstreamSubscriber<? super T> a = downstream;
            upstream = EmptySubscription.INSTANCE;
            downstream = EmptySubscription.asSubscriber();
            a.onComplete();
        }

        @Override
        public void request(long n) {
            // After termination or cancel this goes to EmptySubscription, so late requests are
            // no-ops.
            upstream.request(n);
        }

        @Override
        public void cancel() {
            // Fields are reset before cancelling so any signal arriving during cancel lands on the
            // empty subscriber.
            UpstreamSubscription s = upstream;
            upstream = EmptySubscription.INSTANCE;
            downstream = EmptySubscription.asSubscriber();
            s.cancel();
        }
    }
}
