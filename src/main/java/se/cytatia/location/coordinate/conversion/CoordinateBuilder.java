/*
 * Turns an integer grid position into latitude and longitude by running the inverse Gauss-Krueger
 * formulas in build(). The constructor only stores x and y, so all the work happens when build is
 * called. Fixed ellipsoid and projection constants yield derived series coefficients. The scaled
 * grid values are then corrected by a four-term series, and a conformal latitude is lifted to
 * geodetic latitude.
 */
package se.cytatia.location.coordinate.conversion;

/**
 * Converts a Swedish RT90 2.5 gon V grid position (x = northing, y = easting, metres) to WGS84.
 * Inverse Gauss-Krueger projection with the published RT90 parameters for direct projection
 * on GRS80 (SWEREF 99), which equals WGS84 to within a metre.
 */
public class CoordinateBuilder {
    private static final double AXIS = 6378137.0;
    private static final double FLATTENING = 1.0 / 298.257222101;
    private static final double CENTRAL_MERIDIAN = 15.0 + 48.0 / 60.0 + 22.624306 / 3600.0;
    private static final double SCALE = 1.00000561024;
    private static final double FALSE_NORTHING = -667.711;
    private static final double FALSE_EASTING = 1500064.274;

    private final int x;
    private final int y;

    public CoordinateBuilder(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Coordinate build() {
        // Eccentricity squared and third flattening are both derived from the flattening, and they
        // drive every series coefficient below.
        double e2 = FLATTENING * (2.0 - FLATTENING);
        double n = FLATTENING / (2.0 - FLATTENING);
        double aRoof = AXIS / (1.0 + n) * (1.0 + n * n / 4.0 + Math.pow(n, 4) / 64.0);

        double[] delta = {
                n / 2.0 - 2.0 * n * n / 3.0 + 37.0 * Math.pow(n, 3) / 96.0 - Math.pow(n, 4) / 360.0,
                n * n / 48.0 + Math.pow(n, 3) / 15.0 - 437.0 * Math.pow(n, 4) / 1440.0,
                17.0 * Math.pow(n, 3) / 480.0 - 37.0 * Math.pow(n, 4) / 840.0,
                4397.0 * Math.pow(n, 4) / 161280.0 };
        double aStar = e2 + e2 * e2 + Math.pow(e2, 3) + Math.pow(e2, 4);
        double bStar = -(7.0 * e2 * e2 + 17.0 * Math.pow(e2, 3) + 30.0 * Math.pow(e2, 4)) / 6.0;
        double cStar = (224.0 * Math.pow(e2, 3) + 889.0 * Math.pow(e2, 4)) / 120.0;
        double dStar = -(4279.0 * Math.pow(e2, 4)) / 1260.0;

        // Removing the false offsets and dividing by scale times the rectifying radius gives
        // dimensionless xi and eta; x is the northing, y the easting.
        double xi = (x - FALSE_NORTHING) / (SCALE * aRoof);
        double eta = (y - FALSE_EASTING) / (SCALE * aRoof);
        double xiPrim = xi;
        double etaPrim = eta;
        // The four terms use arguments of 2, 4, 6 and 8 times xi and eta. Each term is computed
        // from the uncorrected xi and eta, not from the running primed values.
        for (int i = 0; i < 4; i++) {
            int k = 2 * (i + 1);
            xiPrim -= delta[i] * Math.sin(k * xi) * Math.cosh(k * eta);
            etaPrim -= delta[i] * Math.cos(k * xi) * Math.sinh(k * eta);
        }

        // phiStar is the conformal latitude, and deltaLambda is the longitude offset from the
        // central meridian, both in radians.
        double phiStar = Math.asin(Math.sin(xiPrim) / Math.cosh(etaPrim));
        double deltaLambda = Math.atan(Math.sinh(etaPrim) / Math.cos(xiPrim));
        double sin2 = Math.pow(Math.sin(phiStar), 2);
        double latitude = phiStar + Math.sin(phiStar) * Math.cos(phiStar)
                * (aStar + bStar * sin2 + cStar * sin2 * sin2 + dStar * Math.pow(sin2, 3));

        // Both values are converted to degrees, and the longitude is the central meridian plus the
        // offset.
        return new Coordinate(Math.toDegrees(latitude), CENTRAL_MERIDIAN + Math.toDegrees(deltaLambda));
    }
}
