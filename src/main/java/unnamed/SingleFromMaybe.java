/*
 * Passes a MaybeSource's signals through unchanged while letting go of the downstream observer as
 * early as it can. SingleFromMaybeObserver nulls its downstream field on the first terminal signal
 * or on dispose, so later signals find nothing to call. upstream becomes DISPOSED on termination,
 * so isDisposed then reports true.
 */
package unnamed;

import io.reactivex.MaybeObserver;
import io.reactivex.MaybeSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;

/**
 * Forwards the signals of the source and drops the reference to the downstream once the
 * source terminates or the sequence is disposed.
 *
 * @param <T> the value type
 */
public final class SingleFromMaybe<T> extends AbstractMaybeWithUpstream<T, T> {

	public SingleFromMaybe(MaybeSource<T> source) {
		super(source);
	}

	@Override
	protected void subscribeActual(MaybeObserver<? super T> observer) {
		source.subscribe(new SingleFromMaybeObserver<>(observer));
	}

	static final class SingleFromMaybeObserver<T> implements MaybeObserver<T>, Disposable {

		Disposable upstream;
		MaybeObserver<? super T> downstream;

		SingleFromMaybeObserver(MaybeObserver<? super T> downstream) {
			this.downstream = downstream;
		}

		@Override
		public void onSubscribe(Disposable d) {
			if (DisposableHelper.validate(this.upstream, d)) {
				this.upstream = d;

				downstream.onSubscribe(this);
			}
		}

		@Override
		public void onSuccess(T value) {
			// The field is marked before the callback so isDisposed already reads true inside it.
			// downstream is cleared before the call, so a re-entrant signal or dispose sees null.
			upstream = DisposableHelper.DISPOSED;
			MaybeObserver<? super T> d = downstream;
			if (d != null) {
				downstream = null;
				d.onSuccess(value);
			}
		}

		@Override
		public void onError(Throwable e) {
			upstream = DisposableHelper.DISPOSED;
			MaybeObserver<? super T> d = downstream;
			if (d != null) {
				downstream = null;
				d.onError(e);
			}
		}

		@Override
		public void onComplete() {
			upstream = DisposableHelper.DISPOSED;
			MaybeObserver<? super T> d = downstream;
			if (d != null) {
				downstream = null;
				d.onComplete();
			}
		}

		@Override
		public void dispose() {
			// Clearing downstream first means a terminal signal delivered during
			// upstream.dispose() is dropped.
			downstream = null;
			upstream.dispose();
			upstream = DisposableHelper.DISPOSED;
		}

		@Override
		public boolean isDisposed() {
			return upstream.isDisposed();
		}
	}
}
