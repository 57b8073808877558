/*
 * Moves a Maybe's terminal signal onto a scheduler. ObserveOnObserver stores the value or error
 * and schedules itself, and run delivers the signal downstream on the scheduler's thread. The
 * observer is itself an AtomicReference holding the current Disposable, first the upstream and
 * then the scheduled task, so dispose cancels whichever one is current.
 */
package unnamed;

import io.reactivex.MaybeObserver;
import io.reactivex.MaybeSource;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import java.util.concurrent.atomic.AtomicReference;

public final class SingleObserveOn<T> extends AbstractMaybeWithUpstream<T, T> {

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

        T value;
        Throwable error;

        ObserveOnObserver(MaybeObserver<? super T> actual, Scheduler scheduler) {
            this.downstream = actual;
            this.scheduler = scheduler;
        }

        @Override
        public void onSubscribe(Disposable d) {
            // setOnce accepts only the first Disposable, so downstream gets onSubscribe at most
            // once.
            if (DisposableHelper.setOnce(this, d)) {
                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onSuccess(T value) {
            this.value = value;
            // replace swaps the stored upstream for the scheduled task without disposing the
            // upstream, so a later dispose cancels the pending delivery.
            DisposableHelper.replace(this, scheduler.scheduleDirect(this));
        }

        @Override
        public void onError(Throwable e) {
            this.error = e;
            DisposableHelper.replace(this, scheduler.scheduleDirect(this));
        }

        @Override
        public void onComplete() {
            // Nothing is stored, so run finds both fields null and signals completion.
            DisposableHelper.replace(this, scheduler.scheduleDirect(this));
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(this);
        }

        @Override
        public boolean isDisposed() {
            return DisposableHelper.isDisposed(get());
        }

        @Override
        public void run() {
            // The error is checked first; for example, after onSuccess("a") run finds no error and
            // delivers "a", and after onComplete it finds both fields null and calls onComplete.
            Throwable error = this.error;
            if (error != null) {
                // Fields are cleared before delivery so the observer no longer holds the value or
                // error.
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
