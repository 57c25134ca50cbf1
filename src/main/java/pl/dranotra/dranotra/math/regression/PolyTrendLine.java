/*
 * Polynomial trend line: xVector expands x into the powers [1, x, x², …, x^degree] for the
 * least-squares base class, so degree 2 at x=3 gives [1, 3, 9].
 */
package pl.dranotra.dranotra.math.regression;

public class PolyTrendLine extends OLSTrendLine {

    final int degree;

    public PolyTrendLine(int degree) {
        if (degree < 0)
            throw new IllegalArgumentException("The degree of the polynomial must not be negative");
        this.degree = degree;
    }

    @Override
    protected boolean logY() {
        return false;
    }

    @Override
    protected double[] xVector(double x) {
        double[] poly = new double[degree + 1];
        double xi = 1;
        for (int i = 0; i <= degree; i++) {
            poly[i] = xi;
            xi *= x;
        }
        return poly;
    }
}
