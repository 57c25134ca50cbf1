package pl.dranotra.dranotra.misc;

/**
 * Kalman filter for angles in degrees that crosses the 0/360 seam the short way.
 */
public class SimpleKalman360 extends SimpleKalman {

    public SimpleKalman360(Double initialState, Double processCovariance, Double measurementCovariance) {
        super(initialState, processCovariance, measurementCovariance);
    }

	/*
	 If current x is 355deg (approx -5deg), and z is for example 5deg (exactly)
	 it should be better to treat 5deg as 365deg which will allow Kalman correctly predict change
	 */
    @Override
    public Double addValue(Double z) {
        adjustPredicator(z);
        return super.addValue(z);
    }

    /**
     * With x=355 and z=5, z-x is -350, so x becomes -5 and the filter moves up toward 5. The
     * returned value is not wrapped back, so it may fall below 0 or reach 360 and above.
     */
    private void adjustPredicator(Double z) {
        if (z - x < -180) x -= 360;
        else if (z - x > 180) x += 360;
    }
}
