package app.random;

import java.util.Random;

/**
 * Takes its {@link Random} from a {@link RandomStorage}.
 */
public final class ThreadLocalRandomSource extends RandomSourceBase {

    private final RandomStorage storage = new RandomStorage();

    @Override
    public Random getRandom() {
        return storage.get();
    }
}
