/*
 * Wraps each subscriber in FlowableTake.TakeSubscriber, built with the stored delay value, and
 * subscribes that wrapper to the source.
 */
package unnamed;

import io.reactivex.Flowable;
import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;

public final class DelayedSource<T> extends Flowable<T> {
    final Publisher<T>  	source;
    final long              delay;

    public DelayedSource(Publisher<T> source, long delay) {
        this.source = source;
        this.delay = delay;
    }
    @Override
    protected void subscribeActual(final Subscriber<? super T> subscriber) {
        this.source.subscribe(new FlowableTake.TakeSubscriber<>(subscriber, delay));
    }
}
