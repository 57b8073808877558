/*
 * Holds back each upstream item until the scheduler's clock shows it is at least the window old,
 * and drops whatever is still held back when upstream completes, so items from the last window
 * before completion are skipped. Upstream is requested without bound, items are queued with their
 * arrival times, and a work-in-progress counter serializes drain, which emits aged items against
 * downstream demand. No timer runs: drain is triggered only by onNext, request or a terminal
 * signal.
 */
package unnamed;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.Scheduler;
import io.reactivex.internal.queue.SpscLinkedArrayQueue;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.internal.util.BackpressureHelper;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class SkipLastTimedOperator<T> extends AbstractFlowableWithUpstream<T , T> {
	final long timeout;
	final TimeUnit unit;
	final Scheduler scheduler;
	final int bufferSize;
	final boolean delayError;

	public SkipLastTimedOperator(Flowable<T> source, long timeout, TimeUnit unit, Scheduler scheduler, int bufferSize, boolean delayError) {
		super(source);
		this.timeout = timeout;
		this.unit = unit;
		this.scheduler = scheduler;
		this.bufferSize = bufferSize;
		this.delayError = delayError;
	}

	@Override
	protected void subscribeActual(Subscriber<? super T> s) {
		source.subscribe(
				new SkipLastTimedSubscriber<T>(s, timeout, unit, scheduler, bufferSize, delayError));
	}

	static final class SkipLastTimedSubscriber<T>
			extends AtomicInteger
			implements FlowableSubscriber<T>, Subscription {


		private static final long serialVersionUID = -5677354903406201275L;
		final Subscriber<? super T> downstream;
		final long window;
		final TimeUnit unit;
		final Scheduler scheduler;
		/**
		 * Entries alternate: a Long timestamp followed by its item, so each logical element takes
		 * two slots.
		 */
		final SpscLinkedArrayQueue<Object> queue;
		final boolean delayError;

		Subscription upstream;

		volatile boolean cancelled;

		final AtomicLong requested = new AtomicLong();

		volatile boolean done;
		Throwable error;

		SkipLastTimedSubscriber(Subscriber<? super T> actual, long time, TimeUnit unit, Scheduler scheduler, int bufferSize, boolean delayError) {
			this.downstream = actual;
			this.window = time;
			this.unit = unit;
			this.scheduler = scheduler;
			this.queue = new SpscLinkedArrayQueue<>(bufferSize);
			this.delayError = delayError;
		}

		@Override
		public void onSubscribe(Subscription s) {
			if (SubscriptionHelper.validate(this.upstream, s)) {
				this.upstream = s;

				downstream.onSubscribe(this);

				// Requesting without bound upstream is needed because every item must be buffered
				// until it ages, whatever the downstream demand.
				s.request(Long.MAX_VALUE);
			}
		}

		@Override
		public void onNext(T t) {
			long now = scheduler.now(unit);

			// each item is stored together with its arrival time
			queue.offer(now, t);

			drain();
		}

		@Override
		public void onError(Throwable t) {
			this.error = t;
			this.done = true;
			drain();
		}

		@Override
		public void onComplete() {
			this.done = true;
			drain();
		}

		@Override
		public void request(long n) {
			if (SubscriptionHelper.validate(n)) {
				BackpressureHelper.add(requested, n);
				drain();
			}
		}

		@Override
		public void cancel() {
			if (!cancelled) {
				cancelled = true;
				upstream.cancel();

				// If no drain is running, the queue is cleared here; otherwise the running drain
				// sees cancelled and clears it. The counter is never decremented afterwards, so
				// later drain calls return at once.
				if (getAndIncrement() == 0) {
					queue.clear();
				}
			}
		}

		/**
		 * With delayError, a terminal signal waits until no aged items remain. Without it, an
		 * error clears the queue and is delivered at once, while completion still waits for
		 * emptiness.
		 */
		boolean checkTerminated(boolean d, boolean empty, Subscriber<? super T> a, boolean delayError) {
			if (cancelled) {
				queue.clear();
				return true;
			}
			if (d) {
				if (delayError) {
					if (empty) {
						Throwable ex = error;
						if (ex != null) {
							a.onError(ex);
						} else {
							a.onComplete();
						}
						return true;
					}
				} else {
					Throwable ex = error;
					if (ex != null) {
						queue.clear();
						a.onError(ex);
						return true;
					} else
						if (empty) {

						a.onComplete();
						return true;
					}
				}
			}
			return false;
		}

		void drain() {
			if (getAndIncrement() != 0) {
				return;
			}

			Subscriber<? super T> a = downstream;
			SpscLinkedArrayQueue<Object> q = queue;
			boolean delayError = this.delayError;
			TimeUnit unit = this.unit;
			Scheduler scheduler = this.scheduler;
			long window = this.window;

			// missed counts drain requests that arrived while this loop ran; addAndGet(-missed)
			// repeats the loop until none are left.
			int missed = 1;

			for (;;) {
				long r = requested.get();
				long e = 0L;

				while (e != r) {
					boolean d = done;
					// Only the timestamp is peeked, so a held-back item stays in the queue for a
					// later pass.
					Long ts = (Long)q.peek();
					boolean empty = ts == null;

					long now = scheduler.now(unit);

					// items newer than the window are held back
					if (!empty && ts > now - window) {
						empty = true;
					}

					if (checkTerminated(d, empty, a, delayError)) {
						return;
					}

					if (empty) {
						break;
					}

					// The first poll discards the timestamp that peek just checked; the second
					// returns its item.
					q.poll();
					T v = (T)q.poll();

					a.onNext(v);

					e++;
				}

				if (e != 0L) {
					BackpressureHelper.produced(requested, e);
				}

				missed = addAndGet(-missed);
				if (missed == 0) {
					break;
				}
			}
		}
	}
}
