package app.model;

/**
 * A value fixed at construction plus a mutable flag that starts false.
 */
public class ValueHolder<T> {

    private T value;
    private boolean flag;

    public ValueHolder(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
