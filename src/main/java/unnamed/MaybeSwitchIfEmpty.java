/*
 * Mirrors a Maybe source, and if that source completes without a value, subscribes to a second
 * Maybe and relays its outcome instead. A single SwitchIfEmptyObserver holds the current
 * Disposable: first the source's, then the other's. So one dispose from downstream cancels
 * whichever source is running.
 */
package unnamed;

import io.reactivex.MaybeObserver;
import io.reactivex.MaybeSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import java.util.concurrent.atomic.AtomicReference;

public final class MaybeSwitchIfEmpty<T> extends AbstractMaybeWithUpstream<T, T> {
    final MaybeSource<? extends T> other;

    public MaybeSwitchIfEmpty(MaybeSource<T> source, MaybeSource<? extends T> other) {
        super(source);
        this.other = other;
    }

    @Override
    protected void subscribeActual(MaybeObserver<? super T> observer) {
        source.subscribe(new SwitchIfEmptyObserver<T>(observer, other));
    }

    static final class SwitchIfEmptyObserver<T> extends AtomicReference<Disposable> implements MaybeObserver<T>, Disposable {

        private static final long serialVersionUID = -2223459372976438024L;

        final MaybeObserver<? super T> downstream;
        final MaybeSource<? extends T> otherSource;

        SwitchIfEmptyObserver(MaybeObserver<? super T> downstream, MaybeSource<? extends T> otherSource) {
            this.downstream = downstream;
            this.otherSource = otherSource;
        }

        @Override
        public void onError(Throwable thr) {
            // Errors and values from the first source pass straight through; only an empty
            // completion causes the switch.
            downstream.onError(thr);
        }

        @Override
        public void onSubscribe(Disposable subscription) {
            // Downstream receives this observer once, as its only Disposable, and keeps it even
            // after the switch to the other source.
            if (DisposableHelper.setOnce(this, subscription)) {
                downstream.onSubscribe(this);
            }
        }

        @Override
        public boolean isDisposed() {
            return DisposableHelper.isDisposed(get());
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(this);
        }

        @Override
        public void onComplete() {
            // Switches only if not yet disposed. compareAndSet to null clears the finished
            // source's Disposable, so InnerObserver's setOnce can store the new one. If dispose
            // runs first, the swap fails and the other source is never subscribed.
            Disposable subscription = get();
            if (subscription != DisposableHelper.DISPOSED) {
                if (compareAndSet(subscription, null)) {
                    otherSource.subscribe(new InnerObserver<T>(downstream, this));
                }
            }
        }

        @Override
        public void onSuccess(T item) {
            downstream.onSuccess(item);
        }

        static final class InnerObserver<T> implements MaybeObserver<T> {

            final MaybeObserver<? super T> downstream;
            /**
             * This is the parent observer itself. Storing the inner Disposable there is what lets
             * the parent's dispose reach the other source.
             */
            final AtomicReference<Disposable> parentDisposable;

            InnerObserver(MaybeObserver<? super T> actual, AtomicReference<Disposable> parentDisposable) {
                this.downstream = actual;
                this.parentDisposable = parentDisposable;
            }

            @Override
            public void onError(Throwable thr) {
                downstream.onError(thr);
            }

            @Override
            public void onSubscribe(Disposable subscription) {
                // Does not call downstream.onSubscribe, because downstream already holds the
                // parent as its Disposable.
                DisposableHelper.setOnce(parentDisposable, subscription);
            }

            @Override
            public void onComplete() {
                downstream.onComplete();
            }

            @Override
            public void onSuccess(T item) {
                downstream.onSuccess(item);
            }

        }
    }
}
