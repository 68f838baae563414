package app.random;

import java.util.Random;

/**
 * Takes its {@link Random} from a {@link RandomStorage}.
 */
public final class ThreadLocalRandomSource extends RandomSourceBase {

    private final RandomStorage storage = new RandomStorage();

    @Override
    public Random getRandom() {
        // Throws ClassCastException if the storage holds anything other than a Random.
        return (Random) storage.get();
    }
}
