package unnamed;

import dagger.Lazy;

public final class InstanceFactory<T> implements Provider2<T>, Lazy<T> {
  /**
   * One instance is shared across all types; this works because it only ever returns null, which
   * fits any T.
   */
  private static final InstanceFactory<Object> NULL_INSTANCE_FACTORY =
      new InstanceFactory<Object>(null);

  private final T instance;

  private InstanceFactory(T instance) {
    this.instance = instance;
  }


  public static <T> Provider2<T> of(T instance) {
    // Rejects null; use ofNullable to allow it.
    return new InstanceFactory<T>(Preconditions.checkNotNull(instance, "instance cannot be null"));
  }

  public static <T> Provider2<T> ofNullable(T instance) {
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
