/*
 * Fits a linear model by least squares and predicts from it. Subclasses choose the regressor row
 * built from each x and whether y is fitted on a log scale. setValues must run before predict,
 * since predict multiplies by the coefficients that setValues stores.
 */
package pl.dranotra.dranotra.math.regression;

import org.ejml.simple.SimpleMatrix;

import pl.dranotra.dranotra.iface.TrendLine;

/**
 * Ordinary least squares fit of y (or ln y where logY() is true) on the vector xVector(x).
 */
public abstract class OLSTrendLine implements TrendLine {

    private SimpleMatrix coef = null;

    protected abstract double[] xVector(double x);

    protected abstract boolean logY();

    @Override
    public void setValues(double[] y, double[] x) {
        if (x.length != y.length) {
            throw new IllegalArgumentException("The numbers of y and x values must be equal (" + y.length + " != " + x.length + ")");
        }
        // Each x becomes one row of the design matrix, so xVector must return the same length for
        // every x.
        double[][] xData = new double[x.length][];
        for (int i = 0; i < x.length; i++) {
            xData[i] = xVector(x[i]);
        }
        double[] yData = new double[y.length];
        for (int i = 0; i < y.length; i++) {
            // With logY, every y must be positive: y = e² is fitted as 2, and predict turns the
            // result back with exp.
            yData[i] = logY() ? Math.log(y[i]) : y[i];
        }
        SimpleMatrix xMatrix = new SimpleMatrix(xData);
        SimpleMatrix yMatrix = new SimpleMatrix(yData.length, 1, true, yData);
        // With more rows than columns, solve returns the least-squares coefficients as a k×1
        // column.
        coef = xMatrix.solve(yMatrix);
    }

    @Override
    public double predict(double x) {
        // A 1×k row times the k×1 coefficients gives a single value, which is read at (0, 0).
        double yHat = new SimpleMatrix(1, xVector(x).length, true, xVector(x)).mult(coef).get(0, 0);
        return logY() ? Math.exp(yHat) : yHat;
    }
}
