/*
 * Maps a Maybe's success value to a second Maybe, waits for that second Maybe's result, and
 * combines both values through resultSelector into one downstream success. A single
 * InnerSelectorObserver does three jobs: it holds the current Disposable (first the upstream's,
 * then the inner source's), keeps the first value between the two stages, and receives the inner
 * source's signals. The outer observer handles the first source and provides dispose and
 * isDisposed over that shared reference. If either source completes without a value, the
 * downstream completes empty.
 */
package unnamed;

import io.reactivex.MaybeObserver;
import io.reactivex.MaybeSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.functions.ObjectHelper;
import java.util.concurrent.atomic.AtomicReference;

public final class MaybeFlatMapWithSelector<T, U, R> extends AbstractMaybeWithUpstream<T, R> {

     final Function<? super T, ? extends MaybeSource<? extends U>> mapper;

     final BiFunction<? super T, ? super U, ? extends R> resultSelector;

    public MaybeFlatMapWithSelector(MaybeSource<T> source,
                                                 Function<? super T, ? extends MaybeSource<? extends U>> mapper,
                                                 BiFunction<? super T, ? super U, ? extends R> resultSelector) {
        super(source);
        this.mapper = mapper;
        this.resultSelector = resultSelector;
    }

    @Override
    protected void subscribeActual(MaybeObserver<? super R> observer) {
        source.subscribe(new FlatMapWithSelectorObserver<T, U, R>(observer, mapper, resultSelector));
    }

    static final class FlatMapWithSelectorObserver<T, U, R>
    implements MaybeObserver<T>, Disposable {
         /**
          * Built in the constructor, before subscription, so that from onSubscribe on it can serve
          * as the holder of the Disposable.
          */
         final InnerSelectorObserver<T, U, R> innerObserver;

         final Function<? super T, ? extends MaybeSource<? extends U>> mapper;

        FlatMapWithSelectorObserver(MaybeObserver<? super R> observer, Function<? super T, ? extends MaybeSource<? extends U>> mapper, BiFunction<? super T, ? super U, ? extends R> resultSelector) {
            innerObserver = new InnerSelectorObserver<T, U, R>(observer, resultSelector);
            this.mapper = mapper;
        }

        @Override
        public void onSubscribe(Disposable d) {
            if (DisposableHelper.setOnce(innerObserver, d)) {
                innerObserver.downstream.onSubscribe(this);
            }
        }

        @Override
        public void onSuccess(T value) {
            MaybeSource<? extends U> m;

            try {
                // If the mapper throws or returns null, the downstream gets that error and no
                // inner source is subscribed.
                m = ObjectHelper.requireNonNull(mapper.apply(value), "The mapper returned a null MaybeSource");
            } catch (Throwable ex) {
                Exceptions.throwIfFatal(ex);
                innerObserver.downstream.onError(ex);
                return;
            }

            // replace clears the upstream Disposable without disposing it. It returns false when
            // the holder is already disposed, and in that case nothing is stored or subscribed, so
            // the downstream gets no further signal.
            if (DisposableHelper.replace(innerObserver, null)) {
                // The value is stored before subscribing, because the inner source may call
                // onSuccess synchronously inside subscribe.
                innerObserver.value = value;

                m.subscribe(innerObserver);
            }

        }

        @Override
        public void onError(Throwable e) {
            innerObserver.downstream.onError(e);
        }

        @Override
        public void onComplete() {
            innerObserver.downstream.onComplete();
        }

        @Override
        public boolean isDisposed() {
            // Reads the shared holder, so this reflects whichever of the two sources is currently
            // attached.
            return DisposableHelper.isDisposed(innerObserver.get());
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(innerObserver);
        }

        static final class InnerSelectorObserver<T, U, R>
        extends AtomicReference<Disposable>
        implements MaybeObserver<U> {
        
            private static final long serialVersionUID = -2897979525538174559L;
        
             final MaybeObserver<? super R> downstream;
        
             final BiFunction<? super T, ? super U, ? extends R> mapper;
        
            /**
             * Holds the first source's value from the outer onSuccess until the inner onSuccess
             * reads it.
             */
            T value;
        
            InnerSelectorObserver(MaybeObserver<? super R> actual, BiFunction<? super T, ? super U, ? extends R> mapper) {
                this.downstream = actual;
                this.mapper = mapper;
            }
        
            @Override
            public void onSubscribe(Disposable d) {
                DisposableHelper.setOnce(this, d);
            }
        
            @Override
            public void onSuccess(U value) {
                T t = this.value;
                // The value is cleared once it has been read, so this object does not keep it
                // after combining.
                this.value = null;
                R r;
        
                try {
                    // Example: the first source emits 3, the mapper yields a Maybe of "a", and a
                    // selector (t, u) -> t + u gives "3a". A selector that returns null produces a
                    // NullPointerException error downstream.
                    r = ObjectHelper.requireNonNull(mapper.apply(t, value), "The resultSelector returned a null value");
                } catch (Throwable ex) {
                    Exceptions.throwIfFatal(ex);
                    downstream.onError(ex);
                    return;
                }
        
                downstream.onSuccess(r);
            }
        
            @Override
            public void onError(Throwable e) {
                downstream.onError(e);
            }
        
            @Override
            public void onComplete() {
                downstream.onComplete();
            }
        }
    }
}
