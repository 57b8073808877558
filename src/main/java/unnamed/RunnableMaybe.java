/*
 * Wraps an Action as a Maybe that runs it on each subscription and then completes without an item,
 * or signals the thrown error. Disposal is checked before running, after a failure and before
 * completion.
 */
package unnamed;

import io.reactivex.Maybe;
import io.reactivex.MaybeObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Action;
import io.reactivex.plugins.RxJavaPlugins;
import java.util.concurrent.Callable;

public final class RunnableMaybe<T> extends Maybe<T> implements Callable<T> {
    final Action run;

    public RunnableMaybe(Action run) {
        this.run = run;
    }

    @Override
    protected void subscribeActual(MaybeObserver<? super T> observer) {
        Disposable d = Disposables.empty();
        observer.onSubscribe(d);

        if (!d.isDisposed()) {
            try {
                run.run();
            } catch (Throwable ex) {
                // Fatal errors such as VirtualMachineError are rethrown instead of delivered.
                Exceptions.throwIfFatal(ex);
                if (!d.isDisposed()) {
                    observer.onError(ex);
                } else {
                    // An error after disposal has no observer left, so it goes to the global
                    // handler.
                    RxJavaPlugins.onError(ex);
                }
                return;
            }

            if (!d.isDisposed()) {
                observer.onComplete();
            }
        }
    }

    @Override
    public T call() throws Exception {
        run.run();
        return null;
    }
}
