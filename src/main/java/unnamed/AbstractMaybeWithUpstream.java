/*
 * Base for Maybe operators that keep the upstream MaybeSource they read from in source.
 */
package unnamed;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;

abstract class AbstractMaybeWithUpstream<T, R> extends Maybe<R> {

    protected final MaybeSource<T> source;

    AbstractMaybeWithUpstream(MaybeSource<T> source) {
        this.source = source;
    }
}
