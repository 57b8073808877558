/*
 * Turns an Observable into a Java Iterable whose iterator blocks the calling thread until the next
 * item arrives. Every iterator() call subscribes to the source again with its own
 * BlockingObserverIterator. That iterator buffers pushed items in a single-producer
 * single-consumer queue and wakes the waiting consumer through a lock and condition on every
 * signal. hasNext decides between returning, throwing the stored error or waiting, and next polls
 * the item that hasNext guaranteed.
 */
package unnamed;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.queue.SpscLinkedArrayQueue;
import io.reactivex.internal.util.BlockingHelper;
import io.reactivex.internal.util.ExceptionHelper;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class BlockingIterable<T> implements Iterable<T> {
    final ObservableSource<? extends T> source;
    final int bufferSize;
    public BlockingIterable(ObservableSource<? extends T> source, int bufferSize) {
        this.source = source;
        this.bufferSize = bufferSize;
    }

    @Override
    public Iterator<T> iterator() {
        // bufferSize is only a capacity hint for each queue segment; the linked queue grows as
        // needed.
        BlockingObserverIterator<T> iterator = new BlockingObserverIterator<T>(bufferSize);
        // The subscription starts before the iterator is returned, so items may already be queued
        // when the caller first asks hasNext.
        source.subscribe(iterator);
        return iterator;
    }

    /**
     * Extends AtomicReference to hold the upstream Disposable, so dispose and isDisposed act on
     * that reference atomically.
     */
    static final class BlockingObserverIterator<T> extends AtomicReference<Disposable> implements Observer<T>, Iterator<T>, Disposable {

        private static final long serialVersionUID = 6695226475494099826L;

        /**
         * Filled by the producer thread and drained only by the iterating thread, so one iterator
         * must not be shared between consumer threads.
         */
        final SpscLinkedArrayQueue<T> queue;

        final Lock lock;

        final Condition condition;

        /**
         * error is written before this volatile flag, so a reader that sees terminated as true
         * also sees error.
         */
        volatile boolean terminated;
        Throwable error;

        BlockingObserverIterator(int capacityHint) {
            this.queue = new SpscLinkedArrayQueue<T>(capacityHint);
            this.lock = new ReentrantLock();
            this.condition = lock.newCondition();
        }

        @Override
        public void onSubscribe(Disposable d) {
            DisposableHelper.setOnce(this, d);
        }

        @Override
        public void onNext(T t) {
            // The item is queued before the signal, so a woken consumer finds it.
            queue.offer(t);
            signalConsumer();
        }

        @Override
        public void onError(Throwable t) {
            error = t;
            terminated = true;
            signalConsumer();
        }

        @Override
        public void onComplete() {
            terminated = true;
            signalConsumer();
        }

        void signalConsumer() {
            lock.lock();
            try {
                condition.signalAll();
            } finally {
                lock.unlock();
            }
        }

        @Override
        public boolean isDisposed() {
            return DisposableHelper.isDisposed(get());
        }

        @Override
        public void dispose() {
            // The signal after disposing wakes a consumer blocked in hasNext, which then sees the
            // disposed state and returns.
            DisposableHelper.dispose(this);
            signalConsumer();
        }

        @Override
        public boolean hasNext() {
            for (;;) {
                if (isDisposed()) {
                    Throwable e = error;
                    if (e != null) {
                        throw ExceptionHelper.wrapOrThrow(e);
                    }
                    return false;
                }
                // terminated is read before the emptiness check: once it is true no more items
                // arrive, so an empty queue at that point means the stream is exhausted.
                boolean d = terminated;
                boolean empty = queue.isEmpty();
                // A stored error is thrown as soon as termination is seen, even while items are
                // still queued.
                if (d) {
                    Throwable e = error;
                    if (e != null) {
                        throw ExceptionHelper.wrapOrThrow(e);
                    }
                    if (empty) {
                        return false;
                    }
                }

                if (!empty) {
                    return true;
                }

                try {
                    // Throws instead of waiting when RxJava is configured to forbid blocking on
                    // the current thread.
                    BlockingHelper.verifyNonBlocking();

                    lock.lock();
                    try {
                        // The conditions are rechecked under the lock, so a signal sent between
                        // the checks above and await is not missed.
                        while (!terminated && queue.isEmpty() && !isDisposed()) {
                            condition.await();
                        }
                    } finally {
                        lock.unlock();
                    }
                } catch (InterruptedException e) {
                    // An interrupted wait cancels the upstream and wakes any other waiter before
                    // the interruption is rethrown wrapped.
                    DisposableHelper.dispose(this);
                    signalConsumer();
                    throw ExceptionHelper.wrapOrThrow(e);
                }
            }
        }

        @Override
        public T next() {
            // hasNext returns true only with a non-empty queue and there is a single consumer, so
            // poll here finds an item.
            if (hasNext()) {
                return queue.poll();
            }
            throw new NoSuchElementException();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("remove");
        }

    }
}
