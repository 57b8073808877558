/*
 * Base for Flowable operators that keep the upstream Flowable they transform in source.
 */
package unnamed;

import io.reactivex.Flowable;

abstract class AbstractFlowableWithUpstream<T, R> extends Flowable<R> {

    protected final Flowable<T> source;

    AbstractFlowableWithUpstream(Flowable<T> source) {
        this.source = source;
    }
}
