/*
 * Puts a bounded buffer between a Flowable source and its subscriber. The subscriber requests
 * everything from upstream and keeps items in a deque of at most capacity entries. When the deque
 * is full, DROP_LATEST or DROP_OLDEST evicts one item and runs the onOverflow action, and any
 * other strategy ends the stream with MissingBackpressureException. drain hands items to
 * downstream only as far as its requests allow. It uses the AtomicInteger counter so that one
 * thread at a time runs the emission loop. Locking the deque lets onNext on the upstream thread
 * and drain on a requesting thread share it.
 */
package unnamed;

import io.reactivex.BackpressureOverflowStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.exceptions.MissingBackpressureException;
import io.reactivex.functions.Action;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.internal.util.BackpressureHelper;
import io.reactivex.plugins.RxJavaPlugins;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class BackpressureBufferFlowable<T> extends AbstractFlowableWithUpstream<T, T>
{
    /**
     * The upper bound on buffered items. onNext compares it with queue.size() for equality.
     */
    final long capacity;
    final Action onOverflow;
    final BackpressureOverflowStrategy strategy;

    public BackpressureBufferFlowable(Flowable<T> source, long capacity, Action onOverflow, BackpressureOverflowStrategy strategy)
    {
        super(source);
        this.capacity = capacity;
        this.onOverflow = onOverflow;
        this.strategy = strategy;
    }

    @Override
    protected void subscribeActual(Subscriber<? super T> downstream)
    {
        source.subscribe(
                new BackpressureBufferSubscriber<T>(
                        downstream,
                        onOverflow,
                        strategy,
                        capacity
                )
        );
    }

    /**
     * The AtomicInteger value counts pending drain calls. Only the call that raises it from zero
     * runs the loop, and the rest just add work for that loop.
     */
    static final class BackpressureBufferSubscriber<T> extends AtomicInteger implements FlowableSubscriber<T>, Subscription
    {

        private static final long serialVersionUID = 3240706908776709697L;
        final Subscriber<? super T> downstream;
        final Deque<T> queue;
        final AtomicLong requested;
        final long capacity;
        final Action onOverflow;
        final BackpressureOverflowStrategy strategy;
        /**
         * Set once in onSubscribe, and cancel later uses it to stop the source.
         */
        Subscription upstream;
        volatile boolean cancelled;
        volatile boolean done;
        /**
         * Written before the volatile done flag, so a drain that reads done as true also sees this
         * error.
         */
        Throwable error;

        BackpressureBufferSubscriber(Subscriber<? super T> downstream, Action onOverflow, BackpressureOverflowStrategy strategy, long capacity)
        {
            this.downstream = downstream;
            this.onOverflow = onOverflow;
            this.strategy = strategy;
            this.capacity = capacity;
            requested = new AtomicLong();
            queue = new ArrayDeque<T>();
        }

        @Override
        public void onSubscribe(Subscription s)
        {
            if (SubscriptionHelper.validate(upstream, s))
            {
                upstream = s;
                downstream.onSubscribe(this);
                // Upstream gets unbounded demand, so its backpressure is replaced by the capacity
                // check in onNext.
                s.request(Long.MAX_VALUE);
            }
        }

        @Override
        public void onNext(T t)
        {
            // Items that arrive after a terminal signal are ignored.
            if (done)
            {
                return;
            }
            boolean callOnOverflow = false;
            boolean callError = false;
            final Deque<T> queue = this.queue;
            synchronized (queue)
            {
                // The queue is locked because drain polls it from another thread. Example with
                // capacity 3 holding [1, 2, 3] when 4 arrives: DROP_LATEST gives [1, 2, 4] and
                // DROP_OLDEST gives [2, 3, 4]. Any other strategy cancels upstream and signals
                // MissingBackpressureException.
                if (queue.size() == capacity)
                {
                    switch (strategy)
                    {
                        case DROP_LATEST:
                            queue.pollLast();
                            queue.offer(t);
                            callOnOverflow = true;
                            break;
                        case DROP_OLDEST:
                            queue.poll();
                            queue.offer(t);
                            callOnOverflow = true;
                            break;
                        default:
                            callError = true;
                            break;
                    }
                } else {
                    queue.offer(t);
                }
            }
            if (callOnOverflow)
            {
                // A null onOverflow means drops happen silently. If the action throws, a fatal
                // error is rethrown, and any other error cancels upstream and ends the stream with
                // it.
                if (onOverflow != null)
                {
                    try
                    {
                        onOverflow.run();
                    } catch (Throwable ex)
                    {
                        Exceptions.throwIfFatal(ex);
                        upstream.cancel();
                        onError(ex);
                    }
                }
            } else if (callError)
            {
                upstream.cancel();
                onError(new MissingBackpressureException());
            } else {
                // Only a plain enqueue calls drain here, while the overflow branches replace an
                // item without calling it.
                drain();
            }
        }

        @Override
        public void onError(Throwable t)
        {
            // An error that arrives after termination goes to RxJavaPlugins.onError instead of downstream.
            if (done)
            {
                // Only the first terminal signal is stored. A later error is passed to
                // RxJavaPlugins.onError.
                RxJavaPlugins.onError(t);
                return;
            }
            error = t;
            done = true;
            drain();
        }

        @Override
        public void onComplete()
        {
            done = true;
            drain();
        }

        @Override
        public void request(long n)
        {
            if (SubscriptionHelper.validate(n))
            {
                // BackpressureHelper.add caps the sum at Long.MAX_VALUE, so repeated large
                // requests can't overflow into a negative demand.
                BackpressureHelper.add(requested, n);
                drain();
            }
        }

        @Override
        public void cancel()
        {
            cancelled = true;
            upstream.cancel();
            // If no drain is running, the queue is cleared here. Otherwise the running loop sees
            // cancelled and clears it.
            if (getAndIncrement() == 0)
            {
                clearQueue(queue);
            }
        }

        void clearQueue(Deque<T> deque)
        {
            synchronized (deque)
            {
                deque.clear();
            }
        }

        /**
         * Emits buffered items up to the current demand, then checks for termination. It loops
         * again while other calls arrived during a pass.
         */
        void drain()
        {
            if (getAndIncrement() != 0)
            {
                return;
            }

            final Deque<T> queue = this.queue;
            final Subscriber<? super T> downstream = this.downstream;

            // Starts at 1 for this call's own increment, which is removed from the counter at the
            // end of the pass.
            int missed = 1;

            for (; ; )
            {

                long r = requested.get();
                long e = 0L;

                while (e != r)
                {
                    if (cancelled)
                    {
                        clearQueue(queue);
                        return;
                    }

                    // done is read before polling: if it was already true and the poll finds
                    // nothing, no further item can come, so completing is correct.
                    boolean d = done;
                    T v;
                    boolean empty;
                    synchronized (queue)
                    {
                        v = queue.poll();
                    }
                    empty = v == null;

                    // A stored error is sent at once and the remaining buffered items are
                    // discarded, so an error overtakes pending items. Completion waits until the
                    // queue is empty.
                    if (d)
                    {
                        Throwable ex = error;
                        if (ex != null)
                        {
                            clearQueue(queue);
                            downstream.onError(ex);
                            return;
                        } else if (empty)
                        {
                            downstream.onComplete();
                            return;
                        }
                    }

                    if (empty)
                    {
                        break;
                    }

                    downstream.onNext(v);

                    e++;
                }

                // With demand used up, or zero from the start, the terminal checks still run, so
                // completion or an error is not held back waiting for requests.
                if (e == r)
                {
                    if (cancelled)
                    {
                        clearQueue(queue);
                        return;
                    }

                    boolean d = done;
                    boolean empty;
                    synchronized (queue)
                    {
                        empty = queue.isEmpty();
                    }

                    if (d)
                    {
                        Throwable ex = error;
                        if (ex != null)
                        {
                            clearQueue(queue);
                            downstream.onError(ex);
                            return;
                        } else if (empty)
                        {
                            downstream.onComplete();
                            return;
                        }
                    }
                }

                if (e != 0)
                {
                    // Subtracts the e items emitted in this pass from the outstanding demand.
                    BackpressureHelper.produced(requested, e);
                }

                // If drain was called twice during a pass, the counter is 3 and missed is 1:
                // addAndGet(-1) gives 2, so the loop runs again, and then addAndGet(-2) gives 0
                // and ends it.
                missed = addAndGet(-missed);
                if (missed == 0)
                {
                    break;
                }
            }
        }
    }
}
