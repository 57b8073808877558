/*
 * Joins an array of Maybe sources into one Flowable that emits each success value in array order
 * and completes after the last source. Source i+1 is subscribed only after source i has succeeded
 * or completed empty. One ConcatMaybeArraySubscriber is both the downstream Subscription and the
 * observer of every source. Its current slot holds the latest signal, and drain, guarded by the
 * inherited counter, sends that signal on when there is demand and then subscribes the next
 * source. An error from any source goes straight downstream, and no further source is subscribed.
 */
package unnamed;

import io.reactivex.Flowable;
import io.reactivex.MaybeObserver;
import io.reactivex.MaybeSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.internal.util.BackpressureHelper;
import io.reactivex.internal.util.NotificationLite;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class ConcatMaybeArrayFlowable<T> extends Flowable<T> {
    final MaybeSource<? extends T>[] sources;

    public ConcatMaybeArrayFlowable(MaybeSource<? extends T>[] sources) {
        this.sources = sources;
    }

    @Override
    protected void subscribeActual(Subscriber<? super T> s) {
        ConcatMaybeArraySubscriber<T> parent = new ConcatMaybeArraySubscriber<T>(s, sources);
        s.onSubscribe(parent);
        // current starts as COMPLETE, so this first drain treats it as a finished source and
        // subscribes sources[0]. For an empty array it completes at once.
        parent.drain();
    }

    static final class ConcatMaybeArraySubscriber<T> extends AtomicInteger implements MaybeObserver<T>, Subscription {

        private static final long serialVersionUID = 3520831347801429610L;

        final Subscriber<? super T> downstream;

        final CompositeDisposable disposables;

        /**
         * Total items the child has requested, capped by BackpressureHelper.add. Compared with
         * produced to decide whether a held value may be emitted.
         */
        final AtomicLong requested;

        final MaybeSource<? extends T>[] sources;

        /**
         * Latest signal from the active source: a value waiting for demand, COMPLETE once that
         * source finished empty, or null once drain has consumed it.
         */
        final AtomicReference<Object> current;

        /**
         * Index of the next source to subscribe. It is read and written only inside drain's
         * serialized loop.
         */
        int index;

        long produced;

        ConcatMaybeArraySubscriber(Subscriber<? super T> child, MaybeSource<? extends T>[] sources) {
            this.downstream = child;
            this.sources = sources;
            this.requested = new AtomicLong();
            this.disposables = new CompositeDisposable();
            this.current = new AtomicReference<Object>(NotificationLite.COMPLETE);
        }

        @Override
        public void onSubscribe(Disposable d) {
            // Each new source replaces the previous one's disposable, so cancel disposes the
            // source that is currently running.
            disposables.clear();
            disposables.add(d);
        }

        @Override
        public void onSuccess(T t) {
            current.lazySet(t);
            drain();
        }

        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
        }

        @Override
        public void onComplete() {
            current.lazySet(NotificationLite.COMPLETE);
            drain();
        }

        @Override
        public void request(long n) {
            if (SubscriptionHelper.validate(n)) {
                BackpressureHelper.add(requested, n);
                drain();
            }
        }

        @Override
        public void cancel() {
            disposables.dispose();
        }

        // Emits the pending value when requested and moves on to the next source.
        @SuppressWarnings("unchecked")
        void drain() {
            // The counter serializes drain. A caller that finds it non-zero only increments it,
            // and the running loop repeats until decrementAndGet reaches zero. A synchronous
            // onSuccess during ss[i].subscribe(this) is therefore handled in the same loop.
            if (getAndIncrement() != 0) {
                return;
            }

            AtomicReference<Object> c = current;
            Subscriber<? super T> child = downstream;
            Disposable d = disposables;

            for (;;) {

                if (d.isDisposed()) {
                    c.lazySet(null);
                    return;
                }

                Object o = c.get();
                if (o != null) {

                    boolean goNextSource = false;

                    if (o != NotificationLite.COMPLETE) {
                        long r = requested.get();
                        long e = produced;

                        // Example: with requested 3 and produced 3 the value stays in current. It
                        // is sent later, when request raises requested and calls drain again.
                        if (r != e) {

                            produced = e + 1;
                            // The slot is cleared before onNext so that a re-entrant drain from
                            // the child does not emit the same value twice.
                            c.lazySet(null);
                            child.onNext((T)o);

                            goNextSource = true;
                        }

                    } else {
                        c.lazySet(null);
                        goNextSource = true;
                    }

                    if (goNextSource && !d.isDisposed()) {
                        int i = index;
                        MaybeSource<? extends T>[] ss = sources;
                        // Every source has been used and each value delivered, so the sequence
                        // completes.
                        if (i == ss.length) {
                            child.onComplete();
                            return;
                        }

                        index = i + 1;
                        ss[i].subscribe(this);
                    }
                }

                if (decrementAndGet() == 0) {
                    break;
                }
            }

        }
    }
}
