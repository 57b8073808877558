/*
 * Turns an observable source into a blocking Iterable. Each iterator subscribes to the
 * materialized source, so values, the error and completion all arrive as Notification objects. The
 * observer side puts the newest notification in pending and releases the semaphore. hasNext()
 * waits on the semaphore, moves the notification into current, and next() hands out its value.
 * Errors become exceptions thrown from hasNext().
 */
package unnamed;

import io.reactivex.Notification;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.internal.util.BlockingHelper;
import io.reactivex.internal.util.ExceptionHelper;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.plugins.RxJavaPlugins;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

public final class BlockingIterable2<T> implements Iterable<T> {

    final ObservableSource<T> source;

    public BlockingIterable2(ObservableSource<T> source) {
        this.source = source;
    }

    @Override
    public Iterator<T> iterator() {
        BlockingIterator<T> bis = new BlockingIterator<T>();
        Observable.wrap(source).materialize().subscribe(bis);
        return bis;
    }

    static final class BlockingIterator<T>
            extends DisposableObserver<Notification<T>>
            implements Iterator<T> {

        final Semaphore semaphore = new Semaphore(0);

        final AtomicReference<Notification<T>> pending = new AtomicReference<Notification<T>>();

        Notification<T> current;

        @Override
        public void onNext(Notification<T> t) {
            // The permit is released only on the empty-to-full change, so one permit stands for
            // the slot. A second notification that arrives before hasNext() takes the first
            // replaces it without adding a permit.
            if (pending.getAndSet(t) == null) {
                semaphore.release();
            }
        }
        @Override
        public void onError(Throwable e) {
            RxJavaPlugins.onError(e);
        }

        @Override
        public boolean hasNext() {
            Notification<T> n = current;
            // A stored error is thrown again on every later hasNext() call.
            if (n != null) {
                if (n.isOnError()) {
                    throw ExceptionHelper.wrapOrThrow(current.getError());
                }
            }
            if (current == null) {
                try {
                    // Lets RxJava refuse to block on one of its non-blocking scheduler threads.
                    BlockingHelper.verifyNonBlocking();
                    semaphore.acquire();
                    n = pending.getAndSet(null);
                    current = n;
                    if (n.isOnError()) {
                        throw ExceptionHelper.wrapOrThrow(n.getError());
                    }
                } catch (InterruptedException ex) {
                    dispose();
                    // Storing the interruption as an error notification makes later hasNext()
                    // calls throw it too, after the subscription is disposed.
                    current = Notification.createOnError(ex);
                    throw ExceptionHelper.wrapOrThrow(ex);
                }
            }
            // An onComplete notification makes this false and stays in current, so the iterator
            // stays finished.
            return current.isOnNext();
        }

        @Override
        public T next() {
            if (hasNext()) {
                T v = current.getValue();
                // Clearing current makes the next hasNext() wait for a new notification.
                current = null;
                return v;
            }
            throw new NoSuchElementException();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Read-only iterator.");
        }

        @Override
        public void onComplete() {
        }
    }
}
