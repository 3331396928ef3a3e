package org.welrano.common.math;

/**
 * Small math helpers for inner loops.
 */
public class FastMath {

    private static final double TWO_PI = 2.0 * Math.PI;

    private FastMath() {
    }

    /**
     * Wraps an angle in radians into the range -PI (included) to PI (excluded), by adding or
     * removing whole turns.
     */
    public static double wrap(double angle) {
        if (angle >= -Math.PI && angle < Math.PI) {
            return angle;
        }
        return angle - TWO_PI * Math.floor((angle + Math.PI) / TWO_PI);
    }

    /**
     * The larger of two values. Unlike {@link Math#max(float, float)}, NaN and negative zero get no
     * special treatment: b is returned unless a is greater.
     */
    public static float max(float a, float b) {
        return a > b ? a : b;
    }

    /** x raised to the power y, as {@link Math#pow(double, double)} */
    public static double pow(double x, double y) {
        return Math.pow(x, y);
    }
}
