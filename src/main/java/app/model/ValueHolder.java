package app.model;

/**
 * An int fixed at construction plus a mutable flag that starts false.
 */
public class ValueHolder {

    private int value;
    private boolean flag;

    public ValueHolder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
