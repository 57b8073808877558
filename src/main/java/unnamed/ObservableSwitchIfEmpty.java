package unnamed;

/**
 * If the upstream reactive source is empty, switch to a fallback
 * reactive source.
 *
 * @param <T> the value type of the flows
 */
public final class ObservableSwitchIfEmpty<T> extends AbstractFlowable<T, T> {

    final Publisher<? extends T> fallback;

    public ObservableSwitchIfEmpty(ReactiveSource<T> source, Publisher<? extends T> fallback) {
        super(source);
        this.fallback = fallback;
    }

    @Override
    protected void subscribeActual(DownstreamSubscriber<? super T> downstream) {

        SwitchIfEmptyObserver<T> parent = new SwitchIfEmptyObserver<>(downstream, fallback);
        // Downstream only ever sees the arbiter; the subscriptions of both the source and the
        // fallback reach it through g.
        downstream.g(parent.arbiter);

        source.g6(parent);
    }

    static final class SwitchIfEmptyObserver<T> implements FlowableSubscriber<T> {

        final DownstreamSubscriber<? super T> downstream;

        final Publisher<? extends T> fallback;

        final SubscriptionArbiter arbiter;

        boolean empty;

        SwitchIfEmptyObserver(DownstreamSubscriber<? super T> downstream, Publisher<? extends T> fallback) {
            this.downstream = downstream;
            this.fallback = fallback;
            this.empty = true;
            this.arbiter = new SubscriptionArbiter();
        }

        @Override
        public void a(Throwable e) {
            downstream.a(e);
        }

        @Override
        public void f(T t) {
            if (empty) {
                empty = false;
            }
            downstream.f(t);
        }

        @Override
        public void g(UpstreamSubscription s) {
            arbiter.k(s);
        }

        @Override
        public void onComplete() {
            // empty is cleared before subscribing the fallback, which reports to this same
            // observer. Its completion therefore goes downstream, and an empty fallback does not
            // switch again.
            if (empty) {
                empty = false;
                fallback.o(this);
            } else {
                downstream.onComplete();
            }
        }
    }

}
