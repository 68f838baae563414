package app.dfu;

/**
 * The controller sets state -1 timed out, 0 idle, 1 connecting or starting, 2 validating,
 * 3 transferring (with part, parts and percent), 4 disconnecting.
 */
public class DfuProgress {
    private final int state;
    private final int current;
    private final int total;
    private final int percent;

    public DfuProgress(int state) {
        this(state, 0, 0, 0);
    }

    public DfuProgress(int state, int current, int total, int percent) {
        this.state = state;
        this.current = current;
        this.total = total;
        this.percent = percent;
    }

    public int getState() {
        return state;
    }

    public int getCurrent() {
        return current;
    }

    public int getTotal() {
        return total;
    }

    public int getPercent() {
        return percent;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DfuProgress other = (DfuProgress) obj;
        return state == other.state && current == other.current && total == other.total
                && percent == other.percent;
    }

    @Override
    public int hashCode() {
        return ((state * 31 + current) * 31 + total) * 31 + percent;
    }
}
