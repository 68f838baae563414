package app.random;

import java.util.Random;

/**
 * Bounded random values taken from a {@link Random} supplied by the subclass.
 */
public abstract class RandomSourceBase extends BoundedRandom {

    @Override
    public int nextInt(int upperBound) {
        // Follows Random.nextInt: upperBound must be positive, otherwise IllegalArgumentException.
        return getRandom().nextInt(upperBound);
    }

    public abstract Random getRandom();

}
