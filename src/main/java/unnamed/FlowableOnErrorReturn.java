/*
 * Replaces an upstream error with one fallback item followed by completion. Items pass through and
 * are counted in produced, which SinglePostCompleteSubscriber's complete uses so the fallback
 * respects downstream demand. For example, 1, 2 and then an error, with a fallback of 0, reach the
 * downstream as 1, 2, 0 and completion.
 */
package unnamed;

import io.reactivex.Flowable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.subscribers.SinglePostCompleteSubscriber;
import org.reactivestreams.Subscriber;

/**
 * Given an observable sequence, provides an opportunity to recover from any exception through a function to
 * construct a fallback value.
 *
 * @param <T> the value type of the sequence
 */
public final class FlowableOnErrorReturn<T> extends AbstractFlowableWithUpstream<T, T> {
	final Function<? super Throwable, ? extends T> fallbackFunction;

	public FlowableOnErrorReturn(Flowable<T> rxUpstream, Function<? super Throwable, ? extends T> fallbackFunction) {
		super(rxUpstream);
		this.fallbackFunction = fallbackFunction;
	}

	@Override
	protected void subscribeActual(Subscriber<? super T> downstream) {
		source.subscribe(new OnErrorReturnSubscriber<T>(downstream, fallbackFunction));
	}

	static final class OnErrorReturnSubscriber<T> extends SinglePostCompleteSubscriber<T, T> {
		private static final long serialVersionUID = -3740826063558713822L;
		final Function<? super Throwable, ? extends T> fallbackFunction;

		OnErrorReturnSubscriber(Subscriber<? super T> actual, Function<? super Throwable, ? extends T> fallbackFunction) {
			super(actual);
			this.fallbackFunction = fallbackFunction;
		}

		@Override
		public void onNext(T t) {
			produced++;
			downstream.onNext(t);
		}

		@Override
		public void onError(Throwable t) {
			T v;
			try {
				// A null result fails requireNonNull and is treated like a throwing function: the
				// downstream gets a CompositeException holding the original error and the new one.
				// throwIfFatal rethrows fatal errors instead of wrapping them.
				v = ObjectHelper.requireNonNull(fallbackFunction.apply(t), "The valueSupplier returned a null value");
			} catch (Throwable e) {
				Exceptions.throwIfFatal(e);
				downstream.onError(new CompositeException(t, e));
				return;
			}
			complete(v);
		}

		@Override
		public void onComplete() {
			downstream.onComplete();
		}
	}

}
