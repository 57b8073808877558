/*
 * Wraps a Flowable so that a downstream cancel reaches the upstream on a Scheduler instead of on
 * the thread that cancelled. DoOnCancelSubscriber sits between the two ends and hands itself to
 * the downstream as its Subscription, so requests pass straight up and cancels go through its own
 * cancel method. Its inherited AtomicBoolean records that cancel happened. Once it is set, items
 * and completion are dropped and a late error is routed to RxJavaPlugins.
 */
package unnamed;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.Scheduler;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.plugins.RxJavaPlugins;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Cancels the upstream through the given scheduler once the downstream cancels the sequence.
 *
 * @param <T> the value type
 */
public final class FlowableDoOnCancel<T> extends AbstractFlowableWithUpstream<T, T> {
	final Scheduler cancelAction;

	public FlowableDoOnCancel(Flowable<T> source, Scheduler cancelAction) {
		super(source);
		this.cancelAction = cancelAction;
	}

	@Override
	protected void subscribeActual(Subscriber<? super T> downstream) {
		source.subscribe(new DoOnCancelSubscriber<T>(downstream, cancelAction));
	}

	/**
	 * The inherited boolean is the cancelled flag, read by every signal method and set only in
	 * cancel.
	 */
	static final class DoOnCancelSubscriber<T> extends AtomicBoolean implements FlowableSubscriber<T>, Subscription {

		private static final long serialVersionUID = 1015244841293359600L;
		final Subscriber<? super T> downstream;
		final Scheduler onCancel;

		Subscription upstream;

		DoOnCancelSubscriber(Subscriber<? super T> downstream, Scheduler onCancel) {
			this.downstream = downstream;
			this.onCancel = onCancel;
		}

		@Override
		public void onSubscribe(Subscription s) {
			// validate rejects a second Subscription, so upstream is assigned once before any
			// request can reach it.
			if (SubscriptionHelper.validate(this.upstream, s)) {
				this.upstream = s;
				downstream.onSubscribe(this);
			}
		}

		@Override
		public void onNext(T t) {
			if (!get()) {
				downstream.onNext(t);
			}
		}

		@Override
		public void onError(Throwable t) {
			if (get()) {
				RxJavaPlugins.onError(t);
			} else {
				downstream.onError(t);
			}
		}

		@Override
		public void onComplete() {
			if (!get()) {
				downstream.onComplete();
			}
		}

		@Override
		public void cancel() {
			// compareAndSet lets only the first of repeated or concurrent cancel calls schedule
			// the upstream cancel.
			if (compareAndSet(false, true)) {
				onCancel.scheduleDirect(new CancelRunnable());
			}
		}

		@Override
		public void request(long n) {
			upstream.request(n);
		}

		/**
		 * This class is inner rather than static, so it reads the upstream field set in
		 * onSubscribe at the time the scheduler runs it.
		 */
		final class CancelRunnable implements Runnable {
			@Override
			public void run() {
				upstream.cancel();
			}
		}
	}

}
