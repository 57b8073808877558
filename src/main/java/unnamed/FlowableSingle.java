/*
 * Turns a Flowable into a Maybe that holds its only item. SingleElementSubscriber requests
 * everything, keeps the first item in value, and uses done to make the first outcome final. A
 * second item cancels the upstream and signals an error; completion emits the kept item, or plain
 * completion if there is none. Setting upstream to CANCELLED doubles as the disposed flag that
 * isDisposed reads.
 */
package unnamed;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.Maybe;
import io.reactivex.MaybeObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.fuseable.FuseToFlowable;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.plugins.RxJavaPlugins;
import org.reactivestreams.Subscription;

/**
 * Emits the only item of the source sequence as a Maybe, completes if the source is empty
 * and signals an error if the source has more than one item.
 *
 * @param <T> the value type
 */
public final class FlowableSingle<T> extends Maybe<T> implements FuseToFlowable<T> {

	final Flowable<T> source;

	public FlowableSingle(Flowable<T> source) {
		this.source = source;
	}

	@Override
	public Flowable<T> fuseToFlowable() {
		// When fused into a Flowable chain, this builds the library's own single operator with no
		// default item and without failing on an empty source.
		return RxJavaPlugins.onAssembly(new io.reactivex.internal.operators.flowable.FlowableSingle<T>(source, null, false));
	}

	@Override
	protected void subscribeActual(MaybeObserver<? super T> observer) {
		source.subscribe(new SingleElementSubscriber<T>(observer));
	}

	static final class SingleElementSubscriber<T> implements FlowableSubscriber<T>, Disposable {

		final MaybeObserver<? super T> downstream;

		Subscription upstream;

		T value;

		boolean done;

		SingleElementSubscriber(MaybeObserver<? super T> downstream) {
			this.downstream = downstream;
		}

		@Override
		public void onSubscribe(Subscription s) {
			if (SubscriptionHelper.validate(this.upstream, s)) {
				this.upstream = s;

				downstream.onSubscribe(this);

				// The request is unbounded because a second item has to be seen before the error
				// can be reported.
				s.request(Long.MAX_VALUE);
			}
		}

		@Override
		public void onNext(T t) {
			if (done) {
				return;
			}
			// A null value means no item has arrived yet, since Reactive Streams forbids null
			// items. For example, a then b gives an error at b, a alone gives onSuccess(a), and
			// nothing gives onComplete.
			if (value != null) {
				done = true;
				upstream.cancel();
				upstream = SubscriptionHelper.CANCELLED;
				downstream.onError(new IllegalArgumentException("Sequence contains more than one element!"));
				return;
			}
			value = t;
		}

		@Override
		public void onError(Throwable t) {
			if (done) {
				RxJavaPlugins.onError(t);
				return;
			}
			done = true;
			upstream = SubscriptionHelper.CANCELLED;
			downstream.onError(t);
		}

		@Override
		public void onComplete() {
			if (done) {
				return;
			}
			done = true;
			upstream = SubscriptionHelper.CANCELLED;
			T v = value;
			// The reference is dropped before the callback, so the emitted item is not held after
			// termination.
			value = null;
			if (v == null) {
				downstream.onComplete();
			} else {
				downstream.onSuccess(v);
			}
		}

		@Override
		public void dispose() {
			upstream.cancel();
			upstream = SubscriptionHelper.CANCELLED;
		}

		@Override
		public boolean isDisposed() {
			return upstream == SubscriptionHelper.CANCELLED;
		}
	}
}
