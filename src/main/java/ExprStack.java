/**
 * Int stack for the expression evaluator: push/pop/top at the top, read() takes entries from
 * the bottom in push order. Grows when full. assigned is a flag for the caller, cleared by reset.
 */
public final class ExprStack {
    public boolean assigned;
    private int[] values = new int[10];
    // entries [bottom, count) are live
    private int bottom;
    private int count;

    void reset(int n) {
        if (values.length < n) {
            values = new int[n];
        }
        bottom = 0;
        count = 0;
        assigned = false;
    }

    void push(int v) {
        if (count == values.length) {
            int[] bigger = new int[values.length * 2 + 2];
            System.arraycopy(values, 0, bigger, 0, count);
            values = bigger;
        }
        values[count++] = v;
    }

    int pop() {
        return count > bottom ? values[--count] : 0;
    }

    int top() {
        return count > bottom ? values[count - 1] : 0;
    }

    int read() {
        return count > bottom ? values[bottom++] : 0;
    }

    int size() {
        return count - bottom;
    }
}
