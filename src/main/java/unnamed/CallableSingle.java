/*
 * Wraps a Callable as a Maybe. Each subscription runs the callable once on the subscribing thread
 * and reports a null result as completion, a value as success, and a thrown exception as an error.
 * The callable is also exposed through call(), which throws directly.
 */
package unnamed;

import io.reactivex.Maybe;
import io.reactivex.MaybeObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.plugins.RxJavaPlugins;
import java.util.concurrent.Callable;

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
    protected void subscribeActual(MaybeObserver<? super T> observer) {
        // An empty disposable lets the observer cancel, and each later step checks it before
        // signalling.
        Disposable d = Disposables.empty();
        observer.onSubscribe(d);
        if (!d.isDisposed()) {
            T event;
            try {
                event = callable.call();
            } catch (Throwable ex) {
                // Fatal errors such as VirtualMachineError are rethrown instead of delivered.
                Exceptions.throwIfFatal(ex);
                if (!d.isDisposed()) {
                    observer.onError(ex);
                } else {
                    // The observer is already disposed, so the error goes to RxJavaPlugins.onError
                    // rather than being lost.
                    RxJavaPlugins.onError(ex);
                }
                return;
            }
            if (!d.isDisposed()) {
                if (event == null) {
                    observer.onComplete();
                } else {
                    observer.onSuccess(event);
                }
            }
        }
    }
}
