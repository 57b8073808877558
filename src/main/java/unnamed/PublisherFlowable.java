/*
 * Wraps any Reactive Streams Publisher as a Flowable. subscribeActual hands each downstream
 * subscriber straight to the source, with no operator in between.
 */
package unnamed;

import io.reactivex.Flowable;
import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;

public final class PublisherFlowable<T> extends Flowable<T>
{
    final Publisher<? extends T> source;

    public PublisherFlowable(Publisher<? extends T> source)
    {
        this.source = source;
    }

    @Override
    protected void subscribeActual(Subscriber<? super T> downstream)
    {
        source.subscribe(downstream);
    }
}
