/*
 * Each constant maps a value d in [min, max] through a curve f. The position p = (f(d) - f(min)) /
 * (f(max) - f(min)) is then laid back onto the linear range as min + p * (max - min), and
 * backScale inverts that. LOGARITHMIC and LOG_CUBEROOT apply the log to absolute values, so both
 * bounds must be on one side of zero. When they are not, these two constants hand the call to
 * CUBEROOT, whose cube root is defined for negative numbers. When min is exactly 0, they shift the
 * bounds and the value by max/1000 so the log stays finite.
 */
package ch.tachyon.tunnel.plugin.param;

/**
 * This represent the type of scaling used to represent
 * the paramaeter on a logical space. For example
 * a Log scaling will map a logarithmic scale on a 1D
 * scale.
 */
public enum ScaleType {

    /**
     * Identity in both directions; min and max are ignored.
     */
    LINEAR("Linear") {

        @Override
        public double forwScale(double val, double min, double max) {
            return val;
        }

        @Override
        public double backScale(double logVal, double min, double max) {
            return logVal;
        }
    },





    LOGARITHMIC("Logarithmic") {

        @Override
        public double forwScale(double d, double min, double max) {
            // True when both bounds lie on the same side of zero, with 0 counted as non-negative.
            if ((min >= 0.) == (max >= 0.)) {
                double fakeMin = min;
                double fakeMax = max;
                if (min == 0.) { // Shifts away from 0 to avoid log2(0)
                    // For example, min 0 and max 1000 give fakeMin 1 and fakeMax 1001, and d is
                    // shifted by 1 as well.
                    fakeMin += max / 1000.; // Adds a thousandth of max
                    fakeMax += max / 1000.;
                    d += max / 1000.; // Same on the value to be tranformed
                }
                double logMin = log2(Math.abs(fakeMin));
                double logMax = log2(Math.abs(fakeMax));
                double logVal = log2(Math.abs(d));
                double p = (logVal - logMin) / (logMax - logMin);
                // The result starts from min rather than fakeMin, so it stays in the caller's
                // range; fakeMax - fakeMin equals max - min. For example, min 1, max 1024 and d 32
                // give logs 0, 10 and 5, so p is 0.5 and the result is 512.5.
                return min + p * (fakeMax - fakeMin);
            }
            return CUBEROOT.forwScale(d, min, max); // Cube root if range around 0
        }

        @Override
        public double backScale(double logVal, double min, double max) {
            if ((min >= 0.) == (max >= 0.)) {
                double fakeMin = min;
                double fakeMax = max;
                if (min == 0.) { // Shifts away from 0 to avoid log2(0)
                    fakeMin += max / 1000.; // Adds a thousandth of max
                    fakeMax += max / 1000.;
                }
                // Inverse path: take the linear position of the input, interpolate between the log
                // bounds, then exponentiate. For example, 512.5 in [1, 1024] gives p 0.5, exponent
                // 5 and result 32.
                double p = (logVal - min) / (fakeMax - fakeMin);
                double realLogMin = log2(Math.abs(fakeMin));
                double realLogMax = log2(Math.abs(fakeMax));
                double d = realLogMin + p * (realLogMax - realLogMin);
                double res = exp2(d);
                // Only the result is unshifted here, because the forward path added the offset to
                // d but not to its returned value.
                if (min == 0.) { // Removes the shift added above
                    res -= max / 1000.;
                }
                return res;
            }
            return CUBEROOT.backScale(logVal, min, max); // Cube root if range around 0
        }
    },





    /**
     * For example, min 0, max 2 and d 1 give cubes 0, 8 and 1, so p is 0.125 and the result is
     * 0.25. backScale(0.25) interpolates back to a cube of 1 and returns its cube root, 1.
     */
    CUBE("Cubic") {

        @Override
        public double forwScale(double d, double min, double max) {
            double cubeMin = Math.pow(min, 3.);
            double cubeMax = Math.pow(max, 3.);
            double cubeVal = Math.pow(d, 3.);
            double p = (cubeVal - cubeMin) / (cubeMax - cubeMin);
            return min + p * (max - min);
        }

        @Override
        public double backScale(double hilVal, double min, double max) {
            double p = (hilVal - min) / (max - min);
            double cubeMin = Math.pow(min, 3.);
            double cubeMax = Math.pow(max, 3.);
            double cubeVal = cubeMin + p * (cubeMax - cubeMin);
            return Math.cbrt(cubeVal);
        }
    },





    /**
     * Math.cbrt keeps signs, so ranges that straddle zero work. For example, min -8, max 8 and d 1
     * give roots -2, 2 and 1, so p is 0.75 and the result is -8 + 0.75 * 16 = 4.
     */
    CUBEROOT("Cube root") {

        @Override
        public double forwScale(double d, double min, double max) {
            double cubeRootMin = Math.cbrt(min);
            double cubeRootMax = Math.cbrt(max);
            double cubeRootVal = Math.cbrt(d);
            double p = (cubeRootVal - cubeRootMin) / (cubeRootMax - cubeRootMin);
            return min + p * (max - min);
        }

        @Override
        public double backScale(double hilVal, double min, double max) {
            double p = (hilVal - min) / (max - min);
            double cubeRootMin = Math.cbrt(min);
            double cubeRootMax = Math.cbrt(max);
            double cubeRootVal = cubeRootMin + p * (cubeRootMax - cubeRootMin);
            // Cubing undoes the cube root that forwScale applied.
            return Math.pow(cubeRootVal, 3.);
        }
    },





    LOG_CUBEROOT("Log + Cube root") {

        @Override
        public double forwScale(double d, double min, double max) {
            if ((min >= 0.) == (max >= 0.)) {
                double fakeMin = min;
                double fakeMax = max;
                if (min == 0.) { // Shifts away from 0 to avoid log2(0)
                    fakeMin += max / 1000.; // Adds a thousandth of max
                    fakeMax += max / 1000.;
                    d += max / 1000.; // Same on the value to be tranformed
                }
                // Applies a cube root on top of the base-2 log of each absolute value, with the
                // same zero shift as LOGARITHMIC.
                double logCubeRootMin = Math.cbrt(log2(Math.abs(fakeMin)));
                double logCubeRootMax = Math.cbrt(log2(Math.abs(fakeMax)));
                double logCubeRootVal = Math.cbrt(log2(Math.abs(d)));
                double p = (logCubeRootVal - logCubeRootMin) / (logCubeRootMax - logCubeRootMin);
                return min + p * (fakeMax - fakeMin);
            }
            return CUBEROOT.forwScale(d, min, max); // Cube root if range around 0
        }

        @Override
        public double backScale(double hilVal, double min, double max) {
            if ((min >= 0.) == (max >= 0.)) {
                double fakeMin = min;
                double fakeMax = max;
                if (min == 0.) { // Shifts away from 0 to avoid log2(0)
                    fakeMin += max / 1000.; // Adds a thousandth of max
                    fakeMax += max / 1000.;
                }
                double p = (hilVal - min) / (fakeMax - fakeMin);
                double cubeLogMin = Math.cbrt(log2(Math.abs(fakeMin)));
                double cubeLogMax = Math.cbrt(log2(Math.abs(fakeMax)));
                double cubeLogVal = cubeLogMin + p * (cubeLogMax - cubeLogMin);
                // Undoes the two forward steps in reverse order: cube first, then exponentiate
                // base 2.
                double logVal = Math.pow(cubeLogVal, 3.);
                double res = exp2(logVal);
                if (min == 0.) { // Removes the shift added above
                    res -= max / 1000.;
                }
                return res;
            }
            return CUBEROOT.backScale(hilVal, min, max); // Cube root if range around 0
        }
    };



    private String name;
    /**
     * LOG_2 is initialised after the constants, but only the helper methods below read it, and
     * they run after class initialisation.
     */
    private static final double LOG_2 = Math.log(2);



    ScaleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Maps a value in [min, max] to another point in the same range; backScale must invert it for
     * the same min and max.
     */
    public abstract double forwScale(double hilVal, double min, double max);

    public abstract double backScale(double logVal, double min, double max);

    private static double log2(double val) {
        return Math.log(val) / LOG_2;
    }
    private static double exp2(double val) {
        return Math.exp(val * LOG_2);
    }
}
