/*
 * Mirrors the first of several sources to signal and cancels the rest. subscribeActual collects
 * the sources from the array, or else from the iterable. It completes at once when there are none,
 * subscribes the downstream straight to a lone source, and otherwise hands them to AmbCoordinator.
 * The coordinator and its AmbSubscribers share one atomic int that records the winner. Each
 * subscriber's first signal calls win; only the first caller gets through, and that call cancels
 * all the other subscribers. After that, downstream requests go only to the winner.
 */
package unnamed;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.subscriptions.EmptySubscription;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.plugins.RxJavaPlugins;
import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class AmbPublisher<T> extends Flowable<T> {

    /**
     * Used when non-null; sourcesIterable is read only when this is null.
     */
    final Publisher<? extends T>[] sources;

    final Iterable<? extends Publisher<? extends T>> sourcesIterable;

    public AmbPublisher(Publisher<? extends T>[] sources, Iterable<? extends Publisher<? extends T>> sourcesIterable) {
        this.sources = sources;
        this.sourcesIterable = sourcesIterable;
    }

    @Override
    public void subscribeActual(Subscriber<? super T> downstream) {
        Publisher<? extends T>[] sources = this.sources;
        int count = 0;
        if (sources == null) {
            // Starts at 8 slots and grows by a quarter when full: 8 becomes 10, then 12, then 15.
            sources = new Publisher[8];
            try {
                for (Publisher<? extends T> element : sourcesIterable) {
                    if (element == null) {
                        // A null element fails the whole operator before any source is subscribed.
                        EmptySubscription.error(new NullPointerException("One of the sources is null"), downstream);
                        return;
                    }
                    if (count == sources.length) {
                        Publisher<? extends T>[] b = new Publisher[count + (count >> 2)];
                        System.arraycopy(sources, 0, b, 0, count);
                        sources = b;
                    }
                    sources[count++] = element;
                }
            } catch (Throwable e) {
                Exceptions.throwIfFatal(e);
                EmptySubscription.error(e, downstream);
                return;
            }
        } else {
            count = sources.length;
        }
        // Zero sources complete at once, and one source is subscribed directly with no
        // coordinator.
        if (count == 0) {
            EmptySubscription.complete(downstream);
        } else if (count == 1) {
            sources[0].subscribe(downstream);
        } else {
            new AmbCoordinator<T>(downstream, count).subscribe(sources);
        }
    }

    static final class AmbCoordinator<T> implements Subscription {

        final Subscriber<? super T> downstream;

        final AmbSubscriber<T>[] subscribers;

        /**
         * 0 means no winner yet, a positive value is the winner's 1-based index, and -1 means the
         * downstream cancelled.
         */
        final AtomicInteger wip = new AtomicInteger();

        AmbCoordinator(Subscriber<? super T> downstream, int count) {
            this.downstream = downstream;
            @SuppressWarnings("unchecked")
            AmbSubscriber<T>[] a = new AmbSubscriber[count];
            this.subscribers = a;
        }

        public void subscribe(Publisher<? extends T>[] sources) {
            AmbSubscriber<T>[] as = subscribers;
            int len = as.length;
            for (int i = 0; i < len; i++) {
                // Indexes start at 1 so that 0 can stand for "no winner".
                as[i] = new AmbSubscriber<T>(this, i + 1, downstream);
            }
            wip.lazySet(0);
            // The downstream gets its Subscription before any source is subscribed, so its
            // requests reach every AmbSubscriber.
            downstream.onSubscribe(this);
            for (int i = 0; i < len; i++) {
                // Stops subscribing further sources once an earlier one has already won or the
                // downstream cancelled.
                if (wip.get() != 0) {
                    return;
                }
                sources[i].subscribe(as[i]);
            }
        }

        /**
         * Only a CAS from 0 succeeds, so exactly one subscriber wins. With three sources where the
         * second signals first, wip becomes 2 and the subscribers at slots 0 and 2 are cancelled.
         */
        public boolean win(int index) {
            int w = wip.get();
            if (w == 0) {
                if (wip.compareAndSet(0, index)) {
                    AmbSubscriber<T>[] a = subscribers;
                    int n = a.length;
                    for (int i = 0; i < n; i++) {
                        if (i + 1 != index) {
                            a[i].cancel();
                        }
                    }
                    return true;
                }
            }
            return false;
        }

        @Override
        public void cancel() {
            if (wip.get() != -1) {
                wip.lazySet(-1);
                for (AmbSubscriber<T> a : subscribers) {
                    a.cancel();
                }
            }
        }

        @Override
        public void request(long n) {
            // Before a winner exists, the demand goes to every subscriber; afterwards only to the
            // winner; after cancel (wip -1) it is dropped.
            if (SubscriptionHelper.validate(n)) {
                int w = wip.get();
                if (w > 0) {
                    subscribers[w - 1].request(n);
                } else
                if (w == 0) {
                    for (AmbSubscriber<T> a : subscribers) {
                        a.request(n);
                    }
                }
            }
        }
    }

    /**
     * Holds its upstream Subscription as its own atomic value, so cancel works even before
     * onSubscribe arrives.
     */
    static final class AmbSubscriber<T> extends AtomicReference<Subscription> implements FlowableSubscriber<T>, Subscription {

        private static final long serialVersionUID = -1185974347409665484L;

        final Subscriber<? super T> downstream;

        final int index;

        final AmbCoordinator<T> parent;

        /**
         * Holds demand requested before onSubscribe; deferredSetOnce replays it onto the real
         * Subscription.
         */
        final AtomicLong requested = new AtomicLong();

        /**
         * Set only after this subscriber won, so later signals skip the win check.
         */
        boolean done;

        AmbSubscriber(AmbCoordinator<T> parent, int index, Subscriber<? super T> downstream) {
            this.parent = parent;
            this.index = index;
            this.downstream = downstream;
        }

        @Override
        public void onSubscribe(Subscription s) {
            SubscriptionHelper.deferredSetOnce(this, requested, s);
        }

        @Override
        public void onNext(T t) {
            if (done) {
                downstream.onNext(t);
            } else
            if (parent.win(index)) {
                done = true;
                downstream.onNext(t);
            } else {
                get().cancel();
            }
        }

        @Override
        public void onError(Throwable t) {
            if (done) {
                downstream.onError(t);
            } else
            if (parent.win(index)) {
                done = true;
                downstream.onError(t);
            } else {
                get().cancel();
                // A losing source's error cannot go downstream, which belongs to the winner, so it
                // goes to the global error handler.
                RxJavaPlugins.onError(t);
            }
        }

        @Override
        public void onComplete() {
            if (done) {
                downstream.onComplete();
            } else
            if (parent.win(index)) {
                done = true;
                downstream.onComplete();
            } else {
                get().cancel();
            }
        }

        @Override
        public void request(long n) {
            SubscriptionHelper.deferredRequest(this, requested, n);
        }

        @Override
        public void cancel() {
            SubscriptionHelper.cancel(this);
        }
    }
}
