package org.welrano.common.math;

/**
 * Cubic interpolation between equally spaced values.
 */
public class CubicInterpolator {

    private CubicInterpolator() {
    }

    /**
     * Catmull-Rom spline through four consecutive values ya, yb, yc, yd, evaluated between yb
     * (mu = 0) and yc (mu = 1). The curve passes through yb and yc, with slopes taken from the
     * outer neighbours.
     */
    public static double splineInterpolateY(double ya, double yb, double yc, double yd, double mu) {
        double a0 = -0.5 * ya + 1.5 * yb - 1.5 * yc + 0.5 * yd;
        double a1 = ya - 2.5 * yb + 2.0 * yc - 0.5 * yd;
        double a2 = -0.5 * ya + 0.5 * yc;
        return ((a0 * mu + a1) * mu + a2) * mu + yb;
    }
}
