/*
 * Wraps one fixed object as a Dagger Factory and Lazy, so every get call returns that same object.
 */
package unnamed;

import dagger.Lazy;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class InstanceFactory<T> implements Factory<T>, Lazy<T> {
  /**
   * Holds null, so one shared instance can stand for an absent value of any type T.
   */
  private static final InstanceFactory<Object> NULL_INSTANCE_FACTORY =
      new InstanceFactory<Object>(null);

  private final T instance;

  private InstanceFactory(T instance) {
    this.instance = instance;
  }


  public static <T> Factory<T> of(T instance) {
    return new InstanceFactory<T>(Preconditions.checkNotNull(instance, "instance cannot be null"));
  }

  public static <T> Factory<T> ofNullable(T instance) {
    // A null argument reuses the shared null holder instead of allocating a new wrapper.
    return instance == null ? InstanceFactory.<T>empty() : new InstanceFactory<T>(instance);
  }

  private static <T> InstanceFactory<T> empty() {
    return (InstanceFactory<T>) NULL_INSTANCE_FACTORY;
  }

  @Override
  public T get() {
    return instance;
  }
}
