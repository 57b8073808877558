/*
 * Turns a Maybe into a Single by mapping its success value to a SingleSource and relaying that
 * inner Single's result. One outer observer covers both stages: it holds the Maybe's disposable,
 * which the inner observer then swaps for the inner Single's disposable. Disposing the downstream
 * handle therefore cancels whichever stage is running. A Maybe that completes empty becomes a
 * NoSuchElementException.
 */
package unnamed;

import io.reactivex.MaybeObserver;
import io.reactivex.MaybeSource;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Function;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.functions.ObjectHelper;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReference;

public final class SingleFlatMap<T, R> extends Single<R> {


 final MaybeSource<T> source;
 final Function<? super T, ? extends SingleSource<? extends R>> mapper;

 public SingleFlatMap(MaybeSource<T> source,
     Function<? super T, ? extends SingleSource<? extends R>> mapper) {
  this.source = source;
  this.mapper = mapper;
 }

 @Override
 protected void subscribeActual(SingleObserver<? super R> observer) {

  source.subscribe(new SingleFlatMapObserver<T, R>(observer, mapper));
 }

 static final class SingleFlatMapObserver<T, R> extends AtomicReference<Disposable> implements
   MaybeObserver<T>, Disposable {

  private static final long serialVersionUID = 4827726964688405508L;
  final SingleObserver<? super R> downstream;
  final Function<? super T, ? extends SingleSource<? extends R>> mapper;

  SingleFlatMapObserver(
    SingleObserver<? super R> downstream,
    Function<? super T, ? extends SingleSource<? extends R>> mapper) {
   this.downstream = downstream;
   this.mapper = mapper;
  }

  @Override
  public void onError(Throwable e) {
   downstream.onError(e);
  }

  @Override
  public void onSubscribe(Disposable d) {
   // setOnce rejects a second upstream, so downstream gets onSubscribe only once. The handle it
   // gets is this observer itself, which keeps dispose valid after the switch to the inner Single.
   if (DisposableHelper.setOnce(this, d)) {
    downstream.onSubscribe(this);
   }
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
   downstream.onError(new NoSuchElementException());
  }

  @Override
  public void onSuccess(T value) {

   SingleSource<? extends R> ss;

   try {
    // A null from the mapper, or any exception it throws, is sent downstream as onError. Fatal
    // errors are rethrown instead.
    ss = ObjectHelper.requireNonNull(mapper.apply(value), "The mapper returned a null SingleSource");
   } catch (Throwable ex) {
    Exceptions.throwIfFatal(ex);
    onError(ex);
    return;
   }

   // If downstream disposed during the mapper call, the inner Single is never subscribed.
   if (!isDisposed()) {
    ss.subscribe(new SingleFlatMapInnerObserver<R>(this, downstream));
   }
  }
 }

 static final class SingleFlatMapInnerObserver<R> implements SingleObserver<R> {

  final AtomicReference<Disposable> parent;

  final SingleObserver<? super R> downstream;

  SingleFlatMapInnerObserver(AtomicReference<Disposable> parent,
    SingleObserver<? super R> downstream) {
   this.parent = parent;
   this.downstream = downstream;
  }

  @Override
  public void onError(Throwable e) {
   downstream.onError(e);
  }

  @Override
  public void onSubscribe(Disposable d) {
   // replace is used instead of setOnce because the slot still holds the finished Maybe's
   // disposable. replace swaps in the inner Single's disposable without disposing the old one, and
   // if downstream has already disposed, it disposes d.
   DisposableHelper.replace(parent, d);
  }

  @Override
  public void onSuccess(R value) {
   downstream.onSuccess(value);
  }
 }

}
