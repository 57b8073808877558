package unnamed;

public final class DelayedSource<T> extends ReactiveSource<T> {
    final Publisher<T>  	source;
    final long              delay;

    public DelayedSource(Publisher<T> source, long delay) {
        this.source = source;
        this.delay = delay;
    }
    /**
     * Each subscription builds its own wrapper around the subscriber, so no state is shared
     * between subscribers.
     */
    @Override
    protected void subscribeActual(final DownstreamSubscriber<? super T> subscriber) {
        this.source.subscribe(new FlowableTake.TakeSubscriber<>(subscriber, delay));
    }
}
