/*
 * Subscribes to a Maybe with three callbacks, one for each terminal signal, and keeps the upstream
 * Disposable in its own AtomicReference base. Each terminal method first marks the observer
 * disposed and then runs its callback. An exception thrown by a callback goes to
 * RxJavaPlugins.onError instead of propagating.
 */
package unnamed;

import io.reactivex.MaybeObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.functions.Functions;
import io.reactivex.observers.LambdaConsumerIntrospection;
import io.reactivex.plugins.RxJavaPlugins;
import java.util.concurrent.atomic.AtomicReference;

public final class CallbackMaybeObserver<T> extends AtomicReference<Disposable> implements MaybeObserver<T>, Disposable, LambdaConsumerIntrospection {

    private static final long serialVersionUID = -6076952298809384986L;

    final Consumer<? super T>	successConsumer;

    final Consumer<? super Throwable> errorConsumer;

    final Action				completeAction;

    public CallbackMaybeObserver(Consumer<? super T> onSuccess,
                                 Consumer<? super Throwable> onError, Action onComplete) {
        this.successConsumer = onSuccess;
        this.errorConsumer = onError;
        this.completeAction = onComplete;
    }

    @Override
    public void onError(Throwable e) {
        // Calling lazySet before the callback makes isDisposed true inside the callback and turns
        // any later dispose into a no-op.
        lazySet(DisposableHelper.DISPOSED);
        try {
            errorConsumer.accept(e);
        } catch (Throwable ex) {
            Exceptions.throwIfFatal(ex);
            // Reports both the original error and the one the handler threw, so neither is lost.
            RxJavaPlugins.onError(new CompositeException(e, ex));
        }

    }

    @Override
    public boolean hasCustomOnError() {
        // Returns false when the error consumer is the library's placeholder for a missing
        // handler.
        return errorConsumer != Functions.ON_ERROR_MISSING;
    }


    @Override
    public void onSubscribe(Disposable subscription) {
        // setOnce keeps only the first Disposable. A second one is disposed and reported as a
        // protocol violation.
        DisposableHelper.setOnce(this, subscription);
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
        lazySet(DisposableHelper.DISPOSED);
        try {
            completeAction.run();
        } catch (Throwable ex) {
            Exceptions.throwIfFatal(ex);
            // A failing completion action is reported on its own, because no upstream error exists
            // to combine it with.
            RxJavaPlugins.onError(ex);
        }
    }

    @Override
    public void onSuccess(T value) {
        lazySet(DisposableHelper.DISPOSED);
        try {
            successConsumer.accept(value);
        } catch (Throwable ex) {
            Exceptions.throwIfFatal(ex);
            RxJavaPlugins.onError(ex);
        }

    }

}
