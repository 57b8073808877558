package unnamed;

import java.util.concurrent.Callable;

/**
 * Runs the callable when subscribed. A null result completes empty, and a non-null result is
 * emitted as a success.
 */
public final class CallableSingle<T> extends Maybe<T> implements Callable<T> {

    final Callable<? extends T> callable;

    public CallableSingle(Callable<? extends T> callable) {
        this.callable = callable;
    }

    @Override
    public T call() throws Exception {
        return callable.call();
    }

    @Override
    protected void r1(MaybeObserver<? super T> observer) {
        Disposable d = Disposables.b();
        observer.onSubscribe(d);
        // The callable is skipped entirely if the observer disposed during onSubscribe.
        if (!d.d()) {
            T event;
            try {
                event = callable.call();
            } catch (Throwable ex) {
                Exceptions.b(ex);
                if (!d.d()) {
                    observer.onError(ex);
                } else {
                    // The observer is already disposed, so the error goes to RxJavaPlugins.Y
                    // rather than being lost.
                    RxJavaPlugins.Y(ex);
                }
                return;
            }
            if (!d.d()) {
                if (event == null) {
                    observer.onComplete();
                } else {
                    observer.onSuccess(event);
                }
            }
        }
    }
}
