package pl.dranotra.dranotra.iface;

/**
 * y[i] pairs with time[i], and predict relies on the values given earlier to setValues.
 */
public interface TrendLine {

    /**
     * sets the given values into the computation.
     *
     * @param y    the y values
     * @param time the x values
     */
    void setValues(double[] y, double[] time);

    /**
     * The prediction based on the previously set values.
     *
     * @param time the requested x value.
     */
    double predict(double time);

}
