package unnamed;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Moves every terminal signal onto the given scheduler before it reaches the downstream observer.
 */
public final class SingleObserveOn<T> extends UpstreamOperator<T, T> {

    final Scheduler scheduler;

    public SingleObserveOn(MaybeSource<T> source, Scheduler scheduler) {
        super(source);
        this.scheduler = scheduler;
    }

    @Override
    protected void subscribeActual(MaybeObserver<? super T> observer) {
        source.subscribe(new ObserveOnObserver<T>(observer, scheduler));
    }

    static final class ObserveOnObserver<T> extends AtomicReference<Disposable>
            implements MaybeObserver<T>, Disposable, Runnable {

        private static final long serialVersionUID = 8571289934935992137L;

        final MaybeObserver<? super T> downstream;

        final Scheduler scheduler;

        /**
         * Written on the upstream thread and read in run on the scheduler; a null value means
         * completion.
         */
        T value;
        Throwable error;

        ObserveOnObserver(MaybeObserver<? super T> actual, Scheduler scheduler) {
            this.downstream = actual;
            this.scheduler = scheduler;
        }

        @Override
        public void onSubscribe(Disposable d) {
            if (DisposableHelper.g(this, d)) {
                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onSuccess(T value) {
            this.value = value;
            // The signal is only stored here; delivery happens later in run.
            DisposableHelper.c(this, scheduler.scheduleDirect(this));
        }

        @Override
        public void onError(Throwable e) {
            this.error = e;
            DisposableHelper.c(this, scheduler.scheduleDirect(this));
        }

        @Override
        public void onComplete() {
            DisposableHelper.c(this, scheduler.scheduleDirect(this));
        }

        @Override
        public void dispose() {
            DisposableHelper.a(this);
        }

        @Override
        public boolean isDisposed() {
            return DisposableHelper.b(get());
        }

        @Override
        public void run() {
            // Error is checked first, then value, and completion only when neither is set.
            Throwable error = this.error;
            if (error != null) {
                // Cleared before delivery so this observer holds no reference afterwards.
                this.error = null;
                downstream.onError(error);
                return;
            }
            T value = this.value;
            if (value != null) {
                this.value = null;
                downstream.onSuccess(value);
            } else {
                downstream.onComplete();
            }
        }
    }
}
