/*
 * Simple moving average over the last `length` values. It keeps a running sum, so each compute
 * call takes constant time, and it averages whatever it holds until the window fills. For length
 * 3, the inputs 1, 2, 3 give 2, and a following 4 gives 3.
 */
package pl.dranotra.dranotra.math.utils;

import java.util.LinkedList;

public class SMA {
    private LinkedList<Double> values = new LinkedList<>();
    private double average = 0.0;
    private double sum = 0.0;
    private final int length;

    public SMA(int length) {
        if (length <= 0) {
            throw new IllegalArgumentException("length must be greater than zero");
        }
        this.length = length;
    }

    public double currentAverage() {
        return this.average;
    }

    public synchronized double compute(double value) {
        if (values.size() == length && length > 0) {
            sum -= values.getFirst();
            values.removeFirst();
        }
        sum += value;
        values.addLast(value);
        average = sum / values.size();
        return average;
    }
}
