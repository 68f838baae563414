package app.random;

import java.io.Serializable;

import app.suppress.RandomProvider;

/**
 * Source of random {@code int} values below a given bound.
 */
public abstract class BoundedRandom {
  /**
   * Default instance; delegates to the platform-provided one.
   */
  public static final DefaultBoundedRandom defaultInstance = new DefaultBoundedRandom();
  /**
   * Platform-provided instance, created once.
   */
  private static final BoundedRandom delegate = RandomProvider.instance.createStrategy();

  /**
   * The delegate is created once during class initialization, so every caller shares the same
   * instance.
   */
  public static final BoundedRandom getDelegate() {
    return delegate;
  }

  /**
   * Generates a random value within given {@code upperBound}.
   *
   * @param upperBound exclusive upper bound
   * @return an {@code int} value below {@code upperBound}
   */
  public abstract int nextInt(int upperBound);

  public final static class DefaultBoundedRandom extends BoundedRandom implements Serializable {

    @Override
    public int nextInt(int upperBound) {
      // The delegate is looked up on each call, so this class holds no state of its own.
      return getDelegate().nextInt(upperBound);
    }

    /**
     * The constructor is private, so this class creates only defaultInstance.
     */
    private DefaultBoundedRandom() {
    }
  }
}
