/*
 * A Flowable that emits the single value 0L and then completes, after a delay on the given
 * Scheduler, without buffering. If no request has arrived when the delay elapses, it signals
 * MissingBackpressureException instead. TimerSubscriber is both the Subscription handed downstream
 * and the Runnable that is scheduled. Its AtomicReference slot holds the scheduled task's
 * Disposable so that cancel can stop it.
 */
package unnamed;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.MissingBackpressureException;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class ObservableTimer extends Flowable<Long> {
    final long delay;
    final TimeUnit unit;
    final Scheduler scheduler;

    public ObservableTimer(long delay, TimeUnit unit, Scheduler scheduler) {
        this.delay = delay;
        this.unit = unit;
        this.scheduler = scheduler;
    }

    @Override
    public void subscribeActual(Subscriber<? super Long> s) {
        TimerSubscriber ios = new TimerSubscriber(s);
        // onSubscribe comes before scheduling, so downstream can request before the task can run,
        // even with a zero delay.
        s.onSubscribe(ios);

        Disposable disposable = scheduler.scheduleDirect(ios, delay, unit);
        // replace disposes the new task at once if cancel already ran while the task was being
        // scheduled.
        ios.setResource(disposable);
    }

    static final class TimerSubscriber extends AtomicReference<Disposable>
    implements Subscription, Runnable {

        private static final long serialVersionUID = -2809475196591179431L;

        final Subscriber<? super Long> downstream;

        volatile boolean requested;

        TimerSubscriber(Subscriber<? super Long> downstream) {
            this.downstream = downstream;
        }

        @Override
        public void request(long n) {
            if (SubscriptionHelper.validate(n)) {
                // Any positive amount is enough for the one value. request(0) or a negative count
                // is rejected by validate and leaves this false.
                requested = true;
            }
        }

        @Override
        public void cancel() {
            DisposableHelper.dispose(this);
        }

        @Override
        public void run() {
            // A cancelled timer does nothing, even if the scheduler still runs the task.
            if (get() != DisposableHelper.DISPOSED) {
                if (requested) {
                    downstream.onNext(0L);
                    // The slot is swapped for a no-op before onComplete, so a cancel after this
                    // point disposes the no-op rather than the running task.
                    lazySet(EmptyDisposable.INSTANCE);
                    downstream.onComplete();
                } else {
                    // The same swap happens on the error path, so the Disposable is released
                    // whichever signal ends the stream.
                    lazySet(EmptyDisposable.INSTANCE);
                    downstream.onError(new MissingBackpressureException("Can't deliver value due to lack of requests"));
                }
            }
        }

        public void setResource(Disposable d) {
            DisposableHelper.replace(this, d);
        }
    }
}
