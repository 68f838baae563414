package app.model;

/**
 * A value fixed at construction plus a handled mark that starts false.
 */
public class ValueHolder<T> {

    private T value;
    private boolean handled;

    public ValueHolder(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public boolean isHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }
}
