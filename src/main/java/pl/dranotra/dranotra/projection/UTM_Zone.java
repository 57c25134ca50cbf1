/*
 * Converts geographic latitude and longitude in degrees into a local planar x,y grid in metres.
 * deg2UTM projects each point with a Transverse Mercator series about the zone's central meridian,
 * adds the scale factor and false easting and northing, subtracts a grid origin, and rotates by
 * the meridian convergence at that origin. The origin is either given, through the constructor or
 * setters, or taken from the first converted point. The origin fields, the hemisphere flag and the
 * cached convergence are shared state: every setter and every change of hemisphere recomputes the
 * convergence, and it stays null until zone and both origin coordinates are known.
 */
package pl.dranotra.dranotra.projection;

import java.util.ArrayList;
import java.util.Arrays;

public class UTM_Zone {

    /**
     * Zone number; the central meridian used throughout is zone*6 - 183 degrees.
     */
    private Double zone;
    private Double utmEastingZero = null;
    private Double utmNorthingZero = null;
    /**
     * Convergence at the origin in radians, cached so deg2UTM can rotate every point by the same
     * angle.
     */
    private Double originConvergence = null;
    /**
     * Hemisphere of the converted points, which a local grid's origin shares. A southern origin
     * northing carries the 10000000 m false northing that deg2UTM adds.
     */
    private boolean southern = false;

    /**
     * Scale factor on the central meridian; projected metres are multiplied by it, and northings
     * are divided by it on the way back.
     */
    private static final Double UTMScaleFactor = .9996;
    /**
     * Semi-major and semi-minor axes of the WGS84 ellipsoid in metres; every eccentricity term
     * below is derived from these two.
     */
    private static final Double sm_a = 6378137.0;
    private static final Double sm_b = 6356752.314;

    public UTM_Zone(Double d) {
        // Zone from a longitude in degrees, e.g. 21.0 gives floor(201/6)+1 = 34, whose central
        // meridian is 34*6-183 = 21.
        this.zone = Math.floor((d+ 180.0)/6.0)+1.0;
    }

    public UTM_Zone(Double zone, Double utmEastingZero, Double utmNorthingZero) {
        this.zone = zone;
        this.utmNorthingZero = utmNorthingZero;
        this.utmEastingZero = utmEastingZero;
        // An origin given here gets its convergence at once, so the first deg2UTM call does not
        // take its own point as origin.
        refreshOriginConvergence();
    }

    public void setUtmZone(Double zone) {
        this.zone = zone;
        // The zone moves the central meridian, so the convergence at an unchanged origin has to be
        // recomputed.
        refreshOriginConvergence();
    }

    public void setUtmEastingZero(Double utmEastingZero) {
        this.utmEastingZero = utmEastingZero;
        refreshOriginConvergence();
    }

    public void setUtmNorthingZero(Double utmNorthingZero) {
        this.utmNorthingZero = utmNorthingZero;
        refreshOriginConvergence();
    }

    public Double getUtmZone() {
        return zone;
    }

    public Double getUtmEastingZero() {
        return utmEastingZero;
    }

    public Double getUtmNorthingZero() {
        return utmNorthingZero;
    }

    public Double getOriginConvergence() {
        return originConvergence;
    }

    // Calculates convergence angle at origin and assigns it to originConvergence
    private void refreshOriginConvergence() {
        // With any of the three values missing the cache becomes null, which lets deg2UTM fill it
        // from the first point it converts.
        if (zone != null && utmEastingZero != null && utmNorthingZero != null) {
            // Transform origin x,y -> lat,lon and set originConvergence to the convergence angle at that location
            ArrayList<Double> latlon = XYToLatLon(utmEastingZero, utmNorthingZero - (southern ? 10000000 : 0));
            originConvergence = convergenceAt(latlon.get(0),latlon.get(1));
        } else {
            originConvergence = null;
        }
    }

    private Double convergenceAt(double lat, double lon) {
        // Convergence between local x,y and true north at the specified lat, lon
        double lon0 = (zone * 6) - 183;
        double latRad = Math.toRadians(lat);
        double lon0Rad = Math.toRadians(lon0);
        double lonRad  = Math.toRadians(lon);
        // Result is in radians; at lat 52 and lon 22 in zone 34, atan(sin 52° * tan 1°) =
        // atan(0.788 * 0.01746) ≈ 0.01375 rad, about 0.79°.
        return Math.atan(Math.sin(latRad) * Math.tan(lonRad - lon0Rad));
    }

    // Converts given x,y: Universal Transverse Mercator -> lat,lon
    private ArrayList<Double> XYToLatLon(double geoEasting, double geoNorthing) {
        //Set Variables
        double e1 = (1 - Math.sqrt(1 - (Math.pow(sm_a,2) - Math.pow(sm_b,2)) / Math.pow(sm_a,2))) / (1 + Math.sqrt(1 - (Math.pow(sm_a,2) - Math.pow(sm_b,2)) / Math.pow(sm_a,2)));
        // Second eccentricity squared, (a²-b²)/b², written as e²/(1-e²).
        double eccPrimeSquared = (Math.pow(sm_a,2) - Math.pow(sm_b,2)) / Math.pow(sm_a,2) / (1 - (Math.pow(sm_a,2) - Math.pow(sm_b,2)) / Math.pow(sm_a,2));
        // Removes the 500000 m false easting so x is the signed distance from the central
        // meridian.
        double x = geoEasting - 500000;
        double y = geoNorthing / UTMScaleFactor;
        // Rectifying latitude estimate from the unscaled northing and the meridian arc series in
        // e²; PHI1Rad below refines it to the footpoint latitude.
        double lat1 = y / (sm_a * (1 - (Math.pow(sm_a,2) - Math.pow(sm_b,2)) / Math.pow(sm_a,2)/4 -
                3 * (Math.pow(sm_a,2) - Math.pow(sm_b,2)) / Math.pow(sm_a,2)*(Math.pow(sm_a,2) - Math.pow(sm_b,2)) / Math.pow(sm_a,2)/64 -
                5 * (Math.pow(sm_a,2) - Math.pow(sm_b,2)) / Math.pow(sm_a,2)*(Math.pow(sm_a,2) - Math.pow(sm_b,2)) / Math.pow(sm_a,2)*(Math.pow(sm_a,2) - Math.pow(sm_b,2)) / Math.pow(sm_a,2)/256.0));

        double PHI1Rad = lat1 + (3.0*e1/2.0-27.0*e1*e1*e1/32.0)*Math.sin(2.0*lat1) +
                (21.0*e1*e1/16.0-55.0* e1*e1*e1* e1/32.0)*Math.sin(4.0*lat1) +
                (151.0* e1*e1* e1/96.0)*Math.sin(6.0*lat1);
        double N1 = sm_a / Math.sqrt(1.0 - (Math.pow(sm_a,2) - Math.pow(sm_b,2)) / Math.pow(sm_a,2)* Math.sin(PHI1Rad)*Math.sin(PHI1Rad));
        double T1 = Math.tan(PHI1Rad) * Math.tan(PHI1Rad);
        double C1 = eccPrimeSquared * Math.cos(PHI1Rad) * Math.cos(PHI1Rad);
        double R1 = sm_a * (1.0 - (Math.pow(sm_a,2) - Math.pow(sm_b,2)) / Math.pow(sm_a,2)) / Math.pow(1.0 - (Math.pow(sm_a,2) - Math.pow(sm_b,2)) / Math.pow(sm_a,2)* Math.sin(PHI1Rad)*Math.sin(PHI1Rad), 1.5);
        // Easting scaled by the footpoint's prime-vertical radius; the latitude and longitude
        // series are powers of this ratio.
        double D = x / (N1 * UTMScaleFactor);

        //Calculate Latitude
        double latRad = PHI1Rad - (N1 * Math.tan(PHI1Rad) / R1) * (D * D / 2.0 - (5.0 + 3.0 * T1 + 10.0 * C1 - 4.0 * C1 * C1 - 9.0 * eccPrimeSquared) * D*D*D*D / 24.0 + (61.0 + 90.0 * T1 + 298.0 * C1 + 45.0 * T1 * T1 - 252.0 * eccPrimeSquared - 3.0 * C1 * C1) * D*D*D*D*D*D / 720.0);
        //Calculate Longitude
        double lonRad = (D - (1.0 + 2.0 * T1 + C1) * D*D*D / 6.0 + (5.0 - 2.0 * C1 + 28.0 * T1 - 3.0 * C1*C1 + 8.0 * eccPrimeSquared + 24.0 * T1 * T1) * D*D*D*D*D / 120.0) / Math.cos(PHI1Rad);

        // The series yields a longitude offset from the central meridian, so the meridian is added
        // back to give degrees.
        double lon = (zone*6) - 183 + Math.toDegrees(lonRad);

        return new ArrayList<>(Arrays.asList(Math.toDegrees(latRad), lon));
    }

    // Converts given lat,lon: Decimal Degrees -> local x,y (Universal Transverse Mercator)
    public ArrayList<Double> deg2UTM(Double lat, Double lon) {
        // Latitude, longitude and central meridian all go in as radians; the returned values are
        // unscaled metres.
        ArrayList<Double> xy = LatLonToXY(Math.toRadians(lat), Math.toRadians(lon), Math.toRadians((zone * 6) - 183));
        // Adjust easting and adjust for scale factor on the central meridian
        xy.set(0, xy.get(0) * UTMScaleFactor + 500000);
        xy.set(1, xy.get(1) * UTMScaleFactor);
        // A negative northing means a southern point, which gets the 10000000 m false northing.
        if (xy.get(1) < 0)
            xy.set(1,xy.get(1) + 10000000);
        // A given origin is read in the hemisphere of the points, so its convergence is taken again
        // once they turn out southern.
        if ((lat < 0) != southern) {
            // Changing the flag before the refresh makes a given origin be read in the new
            // hemisphere; with no origin set the refresh only clears the cache.
            southern = lat < 0;
            refreshOriginConvergence();
        }
        // Take the first converted point as origin when none is set
        if ( utmEastingZero == null) {
            utmEastingZero = xy.get(0);
        }
        if ( utmNorthingZero == null) {
            utmNorthingZero = xy.get(1);
        }
        if ( originConvergence == null) {
            // Taken at the point itself, which is the origin when this is the first point.
            originConvergence = convergenceAt(lat, lon);
        }
        // Set local x,y by substracting origin from utm x,y
        xy.set(0, xy.get(0) - utmEastingZero);
        // The point that became the origin maps to local (0,0).
        xy.set(1, xy.get(1) - utmNorthingZero);
        // Rotate local x,y by convergence angle at origin of local axes
        double x = Math.cos(-originConvergence)*xy.get(0) - Math.sin(-originConvergence)*xy.get(1);
        // Rotation by -convergence; with convergence 0.01375 rad, local (100, 0) becomes about
        // (99.99, -1.37).
        double y = Math.sin(-originConvergence)*xy.get(0) + Math.cos(-originConvergence)*xy.get(1);
        xy.set(0, x);
        xy.set(1, y);
        return xy;
    }

    // Converts given lat,lon in radians -> x,y: Transverse Mercator, before scale factor and false easting
    private ArrayList<Double> LatLonToXY(Double radLat, Double radLong, Double lng2Rad) {
        // Transverse Mercator series about lng2Rad; easting uses odd powers of the longitude
        // difference and northing adds even powers to the meridian arc.
        ArrayList<Double> xy = new ArrayList<Double>(Arrays.asList(0.0,0.0));

        //Set Variables
        double e1sq = ((Math.pow(sm_a, 2) - Math.pow(sm_b, 2)) / Math.pow(sm_b, 2)) * Math.pow(Math.cos(radLat), 2);
        // Prime-vertical radius of curvature, a²/(b·sqrt(1+e'²cos²φ)).
        double a = Math.pow(sm_a, 2) / (sm_b * Math.sqrt(1 + e1sq));
        double t = Math.tan(radLat);
        double s = t * t;
        double polyFactor1 = 1 - s + e1sq;
        double polyFactor2 = 5 - s + 9 * e1sq + 4 * (e1sq * e1sq);
        double polyFactor3 = 5 - 18 * s + (s * s) + 14 * e1sq - 58 * s * e1sq;
        double polyFactor4 = 61 - 58 * s + (s * s) + 270 * e1sq - 330 * s * e1sq;
        double polyFactor5 = 61 - 479 * s + 179 * (s * s) - (s * s * s);
        double polyFactor6 = 1385 - 3111 * s + 543 * (s * s) - (s * s * s);

        xy.set(0, a * Math.cos(radLat) * (radLong - lng2Rad)
                + (a / 6) * (Math.pow(Math.cos(radLat), 3)) * polyFactor1 * Math.pow((radLong - lng2Rad), 3)
                + (a / 120) * Math.pow(Math.cos(radLat), 5) * polyFactor3 * Math.pow((radLong - lng2Rad), 5)
                + (a / 5040) * Math.pow(Math.cos(radLat), 7) * polyFactor5 * Math.pow((radLong - lng2Rad), 7));
        xy.set(1, ArcLengthOfMeridian(radLat)
                + (t / 2) * a * (Math.cos(radLat) * Math.cos(radLat)) * Math.pow((radLong - lng2Rad), 2)
                + (t / 24) * a * Math.pow(Math.cos(radLat), 4) * polyFactor2 * Math.pow((radLong - lng2Rad), 4)
                + (t / 720) * a * Math.pow(Math.cos(radLat), 6) * polyFactor4 * Math.pow((radLong - lng2Rad), 6)
                + (t / 40320) * a * Math.pow(Math.cos(radLat), 8) * polyFactor6 * Math.pow((radLong - lng2Rad), 8));
        return xy;
    }

    /**
     * Meridian arc length in metres from the equator to latitude phi in radians, using a series in
     * n = (a-b)/(a+b); it is 0 at the equator and negative in the south.
     */
    private Double ArcLengthOfMeridian(Double phi) {
        double alpha, beta, gamma, delta, epsilon, n;
        // Calculate Meridional Arc Length
        n = (sm_a - sm_b) / (sm_a + sm_b);
        alpha = ((sm_a + sm_b) / 2) * (1 + (Math.pow(n,2) / 4) + (Math.pow(n,4) / 64));
        beta = (-3 * n / 2) + (9 * Math.pow(n,3) / 16) + (-3 * Math.pow(n,5) / 32);
        gamma = (15 * Math.pow(n,2) / 16) + (-15 * Math.pow(n,4) / 32);
        delta = (-35 * Math.pow(n,3) / 48) + (105 * Math.pow(n,5) / 256);
        epsilon = 315 * Math.pow(n,4) / 512;
        return alpha * (phi + (beta * Math.sin(2 * phi)) + (gamma * Math.sin(4 * phi)) + (delta * Math.sin(6 * phi))
                + (epsilon * Math.sin(8 * phi)));
    }

}
