/*
 * Turns a Maybe into a Single that relays the Maybe's value or error, and subscribes to a fallback
 * Single when the Maybe completes empty. The outer observer is also the downstream Disposable. Its
 * reference first holds the Maybe's disposable, then is cleared and handed to the fallback
 * observer, so one dispose call covers whichever source is active. source() exposes the upstream
 * Maybe through HasUpstreamMaybeSource.
 */
package unnamed;

import io.reactivex.MaybeObserver;
import io.reactivex.MaybeSource;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.fuseable.HasUpstreamMaybeSource;
import java.util.concurrent.atomic.AtomicReference;

public final class SingleSwitchIfEmptyMaybe<T> extends Single<T> implements HasUpstreamMaybeSource<T> {


 final MaybeSource<T> source;

 final SingleSource<? extends T> fallback;

 public SingleSwitchIfEmptyMaybe(MaybeSource<T> source, SingleSource<? extends T> fallback) {
  this.source = source;
  this.fallback = fallback;
 }

 @Override
 public MaybeSource<T> source() {
  return source;
 }

 @Override
 protected void subscribeActual(final SingleObserver<? super T> observer) {
  source.subscribe(new SwitchIfEmptyObserver<T>(observer, fallback));
 }

 static final class SwitchIfEmptyObserver<T> extends AtomicReference<Disposable> implements
   MaybeObserver<T>, Disposable {


  private static final long serialVersionUID = 4603919676453758899L;
  final SingleObserver<? super T> downstream;

  final SingleSource<? extends T> fallback;

  SwitchIfEmptyObserver(SingleObserver<? super T> downstream, SingleSource<? extends T> fallback) {
   this.downstream = downstream;
   this.fallback = fallback;
  }

  @Override
  public void onError(Throwable t) {
   downstream.onError(t);
  }

  @Override
  public void onSubscribe(Disposable d) {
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

   Disposable d = get();
   // A disposed downstream gets no fallback. Otherwise compareAndSet empties the slot so that the
   // fallback observer's setOnce can store its disposable. If dispose runs between get and
   // compareAndSet, the exchange fails and the fallback is skipped.
   if (d != DisposableHelper.DISPOSED) {
    if (compareAndSet(d, null)) {
     fallback
      .subscribe(new SwitchIfEmptyFallbackObserver<T>(downstream, this));
    }
   }

  }

  @Override
  public void onSuccess(T value) {
   downstream.onSuccess(value);
  }

  static final class SwitchIfEmptyFallbackObserver<T> implements SingleObserver<T> {

   final SingleObserver<? super T> downstream;

   final AtomicReference<Disposable> parent;

   SwitchIfEmptyFallbackObserver(SingleObserver<? super T> actual,
     AtomicReference<Disposable> parent) {
    this.downstream = actual;
    this.parent = parent;
   }

   @Override
   public void onError(Throwable t) {
    downstream.onError(t);
   }

   @Override
   public void onSubscribe(Disposable d) {
    // The slot was set to null just before the fallback was subscribed, so setOnce succeeds. If
    // downstream disposed in the meantime, setOnce disposes d.
    DisposableHelper.setOnce(parent, d);
   }

   @Override
   public void onSuccess(T t) {
    downstream.onSuccess(t);
   }
  }

 }
}
