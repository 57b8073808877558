/*
 * Forwards every item and request between the downstream and the main source, and lets the
 * downstream complete only after both the main source and a second CompletableSource have
 * completed. A single SubscribeOnSubscriber is both the downstream's Subscription and the main
 * source's subscriber, and its InnerObserver subscribes to the CompletableSource. Requests made
 * before the main source's Subscription arrives are stored and replayed when it does. An error
 * from either source cancels the main subscription and is sent down once, with HalfSerializer
 * keeping onNext and terminal signals from overlapping.
 */
package unnamed;

import io.reactivex.CompletableObserver;
import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.CompletableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.internal.util.AtomicThrowable;
import io.reactivex.internal.util.HalfSerializer;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class FlowableSubscribeOn<T> extends AbstractFlowableWithUpstream<T, T> {

    /**
     * Completable source whose completion is the second condition for completing the downstream;
     * its error ends the whole stream.
     */
    final CompletableSource scheduler;

    public FlowableSubscribeOn(Flowable<T> source, CompletableSource scheduler) {
        super(source);
        this.scheduler = scheduler;
    }

    @Override
    protected void subscribeActual(
            final Subscriber<? super T> downstream) {
        SubscribeOnSubscriber<T> subscribeOnSubscriber = new SubscribeOnSubscriber<T>(downstream);

        // The downstream gets its Subscription before either source is subscribed, so any request
        // it makes here is held in the requested counter until the main source calls onSubscribe.
        downstream.onSubscribe(subscribeOnSubscriber);

        // Subscribe the main source first, then the other source through the inner observer
        source.subscribe(subscribeOnSubscriber);
        scheduler.subscribe(subscribeOnSubscriber.upstream);
    }

    /**
     * The inherited AtomicInteger is the work-in-progress counter HalfSerializer uses, so an
     * onNext on one thread and a terminal signal on another never reach the downstream at once.
     */
    static final class SubscribeOnSubscriber<T>
            extends AtomicInteger
            implements FlowableSubscriber<T>, Subscription {

        private static final long serialVersionUID = -4592979584110982903L;
        final Subscriber<? super T> downstream;
        /**
         * Collects the terminal error so HalfSerializer can deliver it even when an onNext is in
         * progress.
         */
        final AtomicThrowable errors;
        /**
         * Sum of downstream requests made before the main Subscription was set; deferredSetOnce
         * requests this amount once it arrives.
         */
        final AtomicLong requested;
        final AtomicReference<Subscription> subscription;
        final InnerObserver upstream;
        /**
         * Each flag is written by its own completion path and read by the other, so the one that
         * finishes second sees both set and completes the downstream.
         */
        volatile boolean otherDone;
        volatile boolean done;

        SubscribeOnSubscriber(Subscriber<? super T> downstream) {
            this.downstream = downstream;
            this.subscription = new AtomicReference<>();
            this.upstream = new InnerObserver(this);
            this.errors = new AtomicThrowable();
            this.requested = new AtomicLong();
        }

        @Override
        public void cancel() {
            // Cancels both sides; disposing the inner observer before its onSubscribe leaves it
            // disposed, so a later Disposable is disposed on arrival.
            SubscriptionHelper.cancel(subscription);
            DisposableHelper.dispose(upstream);
        }

        @Override
        public void onError(Throwable t) {
            // The main source has failed, so the inner completable is disposed before the error is
            // passed on.
            SubscriptionHelper.cancel(subscription);
            DisposableHelper.dispose(upstream);
            HalfSerializer.onError(downstream, t, this, errors);
        }

        @Override
        public void onNext(T t) {
            HalfSerializer.onNext(downstream, t, this, errors);
        }

        @Override
        public void onSubscribe(Subscription s) {
            // Sets the main Subscription at most once and requests the amount already accumulated
            // in requested.
            SubscriptionHelper.deferredSetOnce(subscription, requested, s);
        }

        @Override
        public void request(long n) {
            SubscriptionHelper.deferredRequest(subscription, requested, n);
        }

        @Override
        public void onComplete() {
            // The flag is written before otherDone is read; innerComplete does the same in
            // reverse, so at least one path sees both flags, and HalfSerializer lets only the
            // first terminal call through if both do.
            done = true;
            if (otherDone) {
                HalfSerializer.onComplete(downstream, this, errors);
            }
        }


        void innerError(Throwable e) {
            // Only the main subscription is cancelled here, because the inner completable has
            // already terminated by calling this.
            SubscriptionHelper.cancel(subscription);
            HalfSerializer.onError(downstream, e, this, errors);
        }

        void innerComplete() {
            otherDone = true;
            if (done) {
                HalfSerializer.onComplete(downstream, this, errors);
            }
        }

        /**
         * Holds its own Disposable in the inherited reference, so the parent's cancel and onError
         * can dispose it through DisposableHelper.
         */
        static final class InnerObserver
                extends AtomicReference<Disposable>
                implements CompletableObserver {

            private static final long serialVersionUID = -2935427570954647017L;
            final SubscribeOnSubscriber<?> parent;

            InnerObserver(SubscribeOnSubscriber<?> parent) {
                this.parent = parent;
            }

            @Override
            public void onError(Throwable e) {
                parent.innerError(e);
            }

            @Override
            public void onSubscribe(Disposable d) {
                // setOnce rejects a second Disposable, and disposes it at once if this observer
                // was already disposed.
                DisposableHelper.setOnce(this, d);
            }

            @Override
            public void onComplete() {
                parent.innerComplete();
            }
        }

    }

}
