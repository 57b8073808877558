/*
 * Annotation that lets a Dagger multibinding method put its contribution into a map keyed by the
 * Class given in value.
 */
package unnamed;

import dagger.MapKey;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** {@link MapKey} annotation for {@link Class}. */
@MapKey
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ClassKey {
  Class<?> value();
}
