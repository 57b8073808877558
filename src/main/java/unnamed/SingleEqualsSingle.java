/*
 * EqualCoordinator subscribes two SequenceEqual.EqualSubscriber instances and passes itself to
 * each as their callback. Its drain loop takes items pairwise from their queues, compares them
 * with the BiPredicate, and requests more after each matching pair. The AtomicInteger it extends
 * is a work counter that lets only one thread drain at a time without losing signals. Errors
 * gather in an AtomicThrowable. fuseToFlowable offers the same comparison through RxJava's
 * FlowableSequenceEqual.
 */
package unnamed;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.BiPredicate;
import io.reactivex.internal.fuseable.FuseToFlowable;
import io.reactivex.internal.fuseable.SimpleQueue;
import io.reactivex.internal.operators.flowable.FlowableSequenceEqual;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.internal.util.AtomicThrowable;
import io.reactivex.plugins.RxJavaPlugins;
import org.reactivestreams.Publisher;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Compare two sources and emit true if they emit the same sequence.
 *
 * @param <T> the common base type of the sources
 */
public final class SingleEqualsSingle<T> extends Single<Boolean> implements FuseToFlowable<Boolean> {
    final Publisher<? extends T> first;
    final Publisher<? extends T> second;
    final BiPredicate<? super T, ? super T> comparer;
    final int bufferSize;

    public SingleEqualsSingle(Publisher<? extends T> first, Publisher<? extends T> second, BiPredicate<? super T, ? super T> comparer, int bufferSize) {
        this.first = first;
        this.second = second;
        this.comparer = comparer;
        this.bufferSize = bufferSize;
    }

    @Override
    public void subscribeActual(SingleObserver<? super Boolean> s) {
        EqualCoordinator<T> ec = new EqualCoordinator<T>(s, bufferSize, comparer);
        // onSubscribe comes before subscribing to the sources, so the observer can dispose before
        // any item is compared.
        s.onSubscribe(ec);
        ec.subscribe(first, second);
    }

    @Override
    public Flowable<Boolean> fuseToFlowable() {
        // Returns a Flowable form of the same check, built from the same two sources, comparer and
        // buffer size.
        return RxJavaPlugins.onAssembly(new FlowableSequenceEqual<T>(first, second, comparer, bufferSize));
    }

    static final class EqualCoordinator<T> extends AtomicInteger implements Disposable, SequenceEqual.EqualCallback {

        private static final long serialVersionUID = -6178010334400373240L;

        final SingleObserver<? super Boolean> observer;

        final SequenceEqual.EqualSubscriber<T> firstSubscriber;

        final SequenceEqual.EqualSubscriber<T> secondSubscriber;

        final BiPredicate<? super T, ? super T> comparer;

        final AtomicThrowable error;

        /**
         * An item polled from one queue while the other is still empty is parked here until its
         * partner arrives. A null means nothing is parked.
         */
        T  firstValue;
        T  secondValue;

        EqualCoordinator(SingleObserver<? super Boolean> observer, int bufferSize, BiPredicate<? super T, ? super T> comparer) {
            this.observer = observer;
            this.comparer = comparer;
            this.firstSubscriber = new SequenceEqual.EqualSubscriber<T>(this, bufferSize);
            this.secondSubscriber = new SequenceEqual.EqualSubscriber<T>(this, bufferSize);
            this.error = new AtomicThrowable();
        }

        void subscribe(Publisher<? extends T> first, Publisher<? extends T> second) {
            first.subscribe(firstSubscriber);
            second.subscribe(secondSubscriber);
        }

        @Override
        public boolean isDisposed() {
            // Only the first subscriber is checked, but dispose and cancelAll cancel both, so its
            // state stands for the pair.
            return firstSubscriber.get() == SubscriptionHelper.CANCELLED;
        }

        @Override
        public void dispose() {
            firstSubscriber.cancel();
            secondSubscriber.cancel();

            // Clears the queues only when no drain is running, since a running drain sees
            // isDisposed and clears them itself. The counter is left raised, so later drain calls
            // return at once.
            if (getAndIncrement() == 0) {
                firstSubscriber.clear();
                secondSubscriber.clear();
            }
        }

        @Override
        public void drain() {
            // A caller that finds the counter nonzero only bumps it, and the active drainer loops
            // again for that missed work. Every terminal return below leaves the counter above
            // zero, so no later call drains again.
            if (getAndIncrement() != 0) {
                return;
            }

            int missed = 1;

            do {
                SimpleQueue<T> q1 = firstSubscriber.queue;
                SimpleQueue<T> q2 = secondSubscriber.queue;

                // Until both subscribers expose a queue, a pass checks only for disposal and
                // errors.
                if (q1 != null && q2 != null) {
                    for (;;) {

                        if (isDisposed()) {
                            firstSubscriber.clear();
                            secondSubscriber.clear();
                            return;
                        }

                        Throwable ex = error.get();
                        if (ex != null) {
                            cancelAll();
                            observer.onError(error.terminate());
                            return;
                        }

                        // done is read before polling, so a true flag followed by an empty poll
                        // means that source has really finished and no item slipped in between.
                        boolean d1 = firstSubscriber.done;

                        T a = firstValue;
                        if (a == null) {
                            try {
                                a = q1.poll();
                            } catch (Throwable e) {
                                Exceptions.throwIfFatal(e);

                                cancelAll();

                                error.addThrowable(e);
                                observer.onError(error.terminate());
                                return;
                            }
                            firstValue = a;
                        }
                        boolean e1 = a == null;

                        boolean d2 = secondSubscriber.done;

                        T b = secondValue;
                        if (b == null) {
                            try {
                                b = q2.poll();
                            } catch (Throwable e) {
                                Exceptions.throwIfFatal(e);

                                cancelAll();

                                error.addThrowable(e);
                                observer.onError(error.terminate());
                                return;
                            }
                            secondValue = b;
                        }
                        boolean e2 = b == null;

                        // Both sources finished with nothing parked, so every pair matched. This
                        // includes two empty sources.
                        if (d1 && d2 && e1 && e2) {
                            observer.onSuccess(true);
                            return;
                        }
                        // Example: first emits 1, 2 and second emits 1. The pair 1, 1 matches and
                        // 2 is parked in firstValue. Once both are done, e1 is false and e2 is
                        // true, so the answer is false.
                        if ((d1 && d2) && (e1 != e2)) {

                            cancelAll();

                            observer.onSuccess(false);
                            return;
                        }

                        // One side has no item yet and has not finished, so the pass ends. A later
                        // drain resumes with any parked value.
                        if (e1 || e2) {
                            break;
                        }

                        boolean c;

                        try {
                            c = comparer.test(a, b);
                        } catch (Throwable e) {
                            Exceptions.throwIfFatal(e);

                            cancelAll();

                            error.addThrowable(e);
                            observer.onError(error.terminate());
                            return;
                        }

                        // The first mismatch decides the result at once, without waiting for
                        // either source to finish.
                        if (!c) {
                            cancelAll();
                            observer.onSuccess(false);
                            return;
                        }

                        // Both parked values are cleared before requesting more, so the next
                        // iteration polls fresh items.
                        firstValue = null;
                        secondValue = null;

                        firstSubscriber.requestMore();
                        secondSubscriber.requestMore();
                    }
                } else {
                    if (isDisposed()) {
                        firstSubscriber.clear();
                        secondSubscriber.clear();
                        return;
                    }

                    Throwable ex = error.get();
                    if (ex != null) {
                        cancelAll();
                        observer.onError(error.terminate());
                        return;
                    }
                }

                // Subtracts the work this pass accounted for. A nonzero result means more signals
                // arrived during the pass, so the loop runs again.
                missed = addAndGet(-missed);
            } while (missed != 0);
        }

        /**
         * Cancels and empties both subscribers. Every false or error result goes through here,
         * while a true result is only reached after both sources have finished.
         */
        void cancelAll() {
            firstSubscriber.cancel();
            firstSubscriber.clear();
            secondSubscriber.cancel();
            secondSubscriber.clear();
        }

        @Override
        public void onError(Throwable e) {
            // addThrowable fails once an earlier report has terminated the error holder, so later
            // errors go to RxJavaPlugins instead of the observer.
            if (error.addThrowable(e)) {
                drain();
            } else {
                RxJavaPlugins.onError(e);
            }
        }
    }
}
