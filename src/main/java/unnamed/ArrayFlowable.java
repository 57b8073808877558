/*
 * Emits the elements of a fixed array to each subscriber and respects backpressure.
 * subscribeActual picks one of two subscriptions. Conditional subscribers get one that calls
 * tryOnNext, so rejected items do not use up demand; other subscribers get one that calls onNext.
 * The shared base holds the read index and cancel flag, and it is itself the atomic counter of
 * outstanding demand. Only a request that raises demand from zero starts an emission loop: the
 * fast one for an unbounded request, the counting one otherwise. A null element ends the stream
 * with a NullPointerException, and the base also serves as a synchronous fusion queue through
 * poll.
 */
package unnamed;

import io.reactivex.Flowable;
import io.reactivex.annotations.Nullable;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.fuseable.ConditionalSubscriber;
import io.reactivex.internal.subscriptions.BasicQueueSubscription;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.internal.util.BackpressureHelper;
import org.reactivestreams.Subscriber;

public final class ArrayFlowable<T> extends Flowable<T> {

    final T[] array;

    public ArrayFlowable(T[] arr) {
        this.array = arr;
    }

    @Override
    public void subscribeActual(Subscriber<? super T> s) {
        // A ConditionalSubscriber can refuse an item through tryOnNext, and the conditional
        // subscription relies on that to count only accepted items.
        if (s instanceof ConditionalSubscriber) {
            s.onSubscribe(new ArrayConditionalSubscription<T>((ConditionalSubscriber<? super T>)s, array));
        } else {
            s.onSubscribe(new ArraySubscription<T>(s, array));
        }
    }

    static final class ArrayConditionalSubscription<T> extends ArraySubscriptionBase<T> {

        private static final long serialVersionUID2 = 2587302975077663557L;

        final ConditionalSubscriber<? super T> actual;

        ArrayConditionalSubscription(ConditionalSubscriber<? super T> actual, T[] array) {
            super(array);
            this.actual = actual;
        }

        @Override
        void fastPath() {
            T[] a = array;
            int n = a.length;

            ConditionalSubscriber<? super T> s = actual;

            // Entered only after a Long.MAX_VALUE request, so emissions are not counted. It starts
            // at index, which is past zero if earlier bounded requests already emitted part of the
            // array.
            for (int i = index; i != n; i++) {
                if (cancelled) {
                    return;
                }

                T e = a[i];

                if (e == null) {
                    s.onError(new NullPointerException("array element is null"));
                    return;
                }

                // The accept/reject result is ignored because demand is unbounded here.
                s.tryOnNext(e);
            }

            // A cancel that arrives after the last item suppresses onComplete.
            if (cancelled) {
                return;
            }

            s.onComplete();
        }

        @Override
        void slowPath(long r) {
            T[] a = array;
            int n = a.length;
            int i = index;

            ConditionalSubscriber<? super T> s = actual;
            long e = 0;

            for (;;) {

                // e counts accepted items in this round and r is the demand seen so far; the loop
                // stops at whichever runs out first, demand or array.
                while (e != r && i != n) {
                    if (cancelled) {
                        return;
                    }

                    T t = a[i];

                    if (t == null) {
                        s.onError(new NullPointerException("array element is null"));
                        return;
                    }

                    // Only accepted items count toward e. For example, with r = 2 and the first
                    // item rejected, the loop goes on until two items are accepted or the array
                    // ends.
                    if (s.tryOnNext(t)) {
                        e++;
                    }

                    i++;
                }

                // Reaching the end completes the stream even if some demand is left over.
                if (i == n) {
                    if (!cancelled) {
                        s.onComplete();
                    }
                    return;
                }

                // Reread the demand: if more arrived during this round, e differs from r and the
                // loop continues without subtracting anything.
                r = get();
                if (e == r) {
                    // The index is saved before demand is subtracted. A request that sees zero
                    // after the subtraction starts a new loop on another thread, and that loop
                    // must resume from here.
                    index = i;
                    r = addAndGet(-e);
                    if (r == 0L) {
                        break;
                    }
                    e = 0L;
                }
            }
        }
    }
    static final class ArraySubscription<T> extends ArraySubscriptionBase<T> {

        private static final long serialVersionUID3 = 2587302975077663557L;

        final Subscriber<? super T> actual;

        ArraySubscription(Subscriber<? super T> actual, T[] array) {
            super(array);
            this.actual = actual;
        }

        @Override
        void fastPath() {
            T[] a = array;
            int n = a.length;

            Subscriber<? super T> s = actual;

            for (int i = index; i != n; i++) {
                if (cancelled) {
                    return;
                }

                T e = a[i];

                if (e == null) {
                    s.onError(new NullPointerException("array element is null"));
                    return;
                }

                s.onNext(e);
            }

            if (cancelled) {
                return;
            }

            s.onComplete();
        }

        @Override
        void slowPath(long r) {
            T[] a = array;
            int n = a.length;
            int i = index;

            Subscriber<? super T> s = actual;
            long e = 0L;

            for (;;) {

                while (e != r && i != n) {
                    if (cancelled) {
                        return;
                    }

                    T t = a[i];

                    if (t == null) {
                        s.onError(new NullPointerException("array element is null"));
                        return;
                    }

                    s.onNext(t);

                    // Every item counts toward demand here, because plain onNext cannot reject.
                    e++;
                    i++;
                }

                if (i == n) {
                    if (!cancelled) {
                        s.onComplete();
                    }
                    return;
                }

                // Same exit logic as the conditional version: subtract what was emitted and stop
                // only when no demand remains.
                r = get();
                if (e == r) {
                    index = i;
                    r = addAndGet(-e);
                    if (r == 0L) {
                        break;
                    }
                    e = 0L;
                }
            }
        }
    }


    abstract static class ArraySubscriptionBase<T> extends BasicQueueSubscription<T> {
        private static final long serialVersionUID = -2252972430506210021L;

        final T[] array;

        /**
         * Next array slot to emit or poll. Only the thread that owns the current emission loop, or
         * the fused consumer calling poll, writes it.
         */
        int index;

        /**
         * Volatile so that the emitting thread's loops see a cancel made on another thread before
         * their next item.
         */
        volatile boolean cancelled;

        ArraySubscriptionBase(T[] array) {
            this.array = array;
        }

        /**
         * Example: a request for either mode (3) gives 3 & 1 = 1, synchronous fusion; a request
         * without the low bit gives 0, no fusion.
         */
        @Override
        public final int requestFusion(int mode) {
            // only synchronous fusion is supported
            return mode & 1;
        }
        @Nullable
        @Override
        public final T poll() {
            // In synchronous fusion, null from poll means the array is exhausted, and a null
            // element throws through requireNonNull instead.
            int i = index;
            T[] a = array;
            if (i == a.length) {
                return null;
            }
            index = i + 1;
            return ObjectHelper.requireNonNull(a[i], "array element is null");
        }

        @Override
        public final boolean isEmpty() {
            return index == array.length;
        }

        @Override
        public final void clear() {
            // Jumping to the end makes isEmpty true and poll return null from then on.
            index = array.length;
        }

        @Override
        public final void request(long n) {
            // Non-positive amounts are rejected here and never reach the demand counter.
            if (SubscriptionHelper.validate(n)) {
                // Demand is added with a cap at Long.MAX_VALUE. A previous value of zero means no
                // loop is running, so this caller must start one.
                if (BackpressureHelper.add(this, n) == 0) {
                    if (n == Long.MAX_VALUE) {
                        fastPath();
                    } else {
                        slowPath(n);
                    }
                }
            }
        }

        @Override
        public final void cancel() {
            // Only sets the flag; the loops check it before each item and again before completing.
            cancelled = true;
        }

        /**
         * Runs the fast-path loop.
         */
        abstract void fastPath();

        /**
         * Runs the slow-path loop.
         * @param r the current requested amount
         */
        abstract void slowPath(long r);
    }
}
