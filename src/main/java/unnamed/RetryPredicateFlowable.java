/*
 * Resubscribes to its source after an error while the retry budget lasts and the predicate accepts
 * the error, so downstream sees one continuous sequence. A SubscriptionArbiter given to downstream
 * keeps its request count across subscriptions. The retry subscriber reports how many items each
 * attempt emitted, so a new attempt is asked only for the demand still open. A count of
 * Long.MAX_VALUE never decreases, so retries are then limited only by the predicate.
 */
package unnamed;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Predicate;
import io.reactivex.internal.subscriptions.SubscriptionArbiter;
import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import java.util.concurrent.atomic.AtomicInteger;

public final class RetryPredicateFlowable<T> extends AbstractFlowableWithUpstream<T, T> {
  final Predicate<? super Throwable> predicate;
  final long count;

  public RetryPredicateFlowable(Flowable<T> source, long count,
      Predicate<? super Throwable> predicate) {
    super(source);
    this.predicate = predicate;
    this.count = count;
  }

  @Override
  public void subscribeActual(Subscriber<? super T> s) {
    SubscriptionArbiter sa = new SubscriptionArbiter(false);
    s.onSubscribe(sa);

    RetryPredicateSubscriber<T> rs = new RetryPredicateSubscriber<T>(s, count, predicate, sa, source);
    rs.resubscribe();
  }

  static final class RetryPredicateSubscriber<T> extends AtomicInteger implements FlowableSubscriber<T> {
    private static final long serialVersionUID = -7098360935104053232L;

    final Subscriber<? super T> downstream;
    final SubscriptionArbiter arbiter;
    final Publisher<? extends T> source;
    final Predicate<? super Throwable> predicate;

    /**
     * Retries left. Example with count 2: the first two errors find 2 and 1 and may retry, and the
     * third finds 0 and goes downstream.
     */
    long remaining;

    /**
     * Items delivered in the current attempt. It is reset after being reported to the arbiter in
     * resubscribe.
     */
    long produced;

    RetryPredicateSubscriber(Subscriber<? super T> actual, long count,
            Predicate<? super Throwable> predicate,
            SubscriptionArbiter arbiter, Publisher<? extends T> source) {
      this.downstream = actual;
      this.arbiter = arbiter;
      this.source = source;
      this.predicate = predicate;
      this.remaining = count;
    }

    @Override
    public void onNext(T t) {
      produced++;

      downstream.onNext(t);
    }

    @Override
    public void onError(Throwable t) {
      long r = remaining;
      if (r != Long.MAX_VALUE) {
          remaining = r - 1;
      }
      if (r == 0) {
          downstream.onError(t);
          return;
      }

      boolean b;

      try {
        // A throwing predicate ends the sequence with both the original error and the predicate's
        // error in a CompositeException. throwIfFatal rethrows fatal errors instead.
        b = predicate.test(t);
      } catch (Throwable e) {
        Exceptions.throwIfFatal(e);
        downstream.onError(new CompositeException(t, e));
        return;
      }

      if (!b) {
        downstream.onError(t);
          return;
      }

      resubscribe();
    }

    // Subscribes to the source again; the counter keeps re-entrant calls in one loop.
    void resubscribe() {
      if (getAndIncrement() == 0) {
        int missed = 1;
        for (;;) {

          // Stops retrying once downstream has cancelled through the arbiter.
          if (arbiter.isCancelled()) {
            return;
          }

          // Removes the emitted count from the arbiter's open demand. For example, 10 requested
          // and 4 delivered leaves 6 for the new subscription.
          long c = produced;
          if (c != 0L) {
            produced = 0L;
            arbiter.produced(c);
          }
          // A source that errors synchronously calls onError and resubscribe inside this call.
          // That nested call only bumps the counter, and this loop subscribes again instead of
          // growing the stack.
          source.subscribe(this);

          missed = addAndGet(-missed);
          if (missed == 0) {
            break;
          }
        }
      }
    }

    @Override
    public void onSubscribe(Subscription s) {
      arbiter.setSubscription(s);
    }

    @Override
    public void onComplete() {
      downstream.onComplete();
    }

  }


}
