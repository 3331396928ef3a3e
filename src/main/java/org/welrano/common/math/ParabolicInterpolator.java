package org.welrano.common.math;

/**
 * Parabola through three equally spaced values, used to locate a peak between samples.
 */
public class ParabolicInterpolator {

    private ParabolicInterpolator() {
    }

    /**
     * Position of the vertex of the parabola through (-1, prev), (0, cur) and (1, next), relative to
     * cur. For a peak (cur not below its neighbours) it lies between -0.5 and 0.5. Gives NaN or an
     * infinite value when the three values lie on a line, or when one of them is infinite.
     */
    public static double interpolateX(double prev, double cur, double next) {
        return 0.5 * (prev - next) / (prev - 2.0 * cur + next);
    }

    /**
     * Value at x of the parabola through (0, prev), (1, cur) and (2, next); x is relative to prev,
     * so x = 1 gives cur.
     */
    public static double interpolateY(double prev, double cur, double next, double x) {
        double a = 0.5 * (prev + next) - cur;
        double b = 0.5 * (next - prev);
        double d = x - 1.0;
        return (a * d + b) * d + cur;
    }
}
