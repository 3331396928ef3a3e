/*
 * Maps a parameter value x to 2^x and back to log2(x). The boxed type of the input picks the
 * arithmetic, and the result has that same type. Long and Integer use bit shifts and the private
 * binary-search log2 helper. Float and Double use Math.pow and natural logarithms.
 */
package ch.tachyon.tunnel.plugin.param;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

/**
 * Parameter space is: 2^parameterValue and so parameterValue = log2(X)
 */
public class PowerOfTwoTransform implements IParameterTransform {

    private static final double LOG2 = Math.log(2);

    @Override
    @SuppressWarnings("unchecked")
    public <E extends Number> E transform(E input, IProcessingInfo info) {
        // A null input passes straight through in both directions.
        if (input == null) return null;
        // Integral case, e.g. 3 becomes 1 << 3 = 8. Java masks the shift distance, to 6 bits for
        // long and 5 bits for int.
        if (input instanceof Long) return (E)Long.valueOf(1l << input.longValue());
        if (input instanceof Integer) return (E)Integer.valueOf(1 << input.intValue());
        if (input instanceof Float) return (E)Float.valueOf((float)Math.pow(2, input.floatValue()));
        if (input instanceof Double) return (E)Double.valueOf(Math.pow(2, input.doubleValue()));
        throw new UnsupportedOperationException("Number class not supported: "+input.getClass());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends Number> E untransform(E input, IProcessingInfo info) {
        if (input == null) return null;
        if (input instanceof Long) return (E)Long.valueOf(log2(input.longValue()));
        // The Integer input is widened and passed through the long helper, then narrowed back to
        // int.
        if (input instanceof Integer) return (E)Integer.valueOf((int)log2(input.longValue()));
        // The base-2 log comes from the natural log divided by ln 2, e.g. 8 gives ln 8 / ln 2 = 3.
        if (input instanceof Float) return (E)Float.valueOf((float)(Math.log(input.doubleValue()) / LOG2));
        if (input instanceof Double) return (E)Double.valueOf((double)(Math.log(input.doubleValue()) / LOG2));
        throw new UnsupportedOperationException("Number class not supported: "+input.getClass());
    }

    private static long log2(long toLog) {
        // The version of the log2 binarySearch algorithm that works for long (64 bit)
        int r = 0; // r will be log-base2 of toLog:
        // Scaling by 141/100, close to the square root of two, makes the truncating search below
        // round to the nearest exponent. For example, 6 becomes 8 and gives 3, while 5 becomes 7
        // and gives 2.
        toLog = 141*toLog / 100;

        // Each step tests whether the value reaches 2^n. If it does, it adds n to r and shifts
        // those bits out, which halves the width still searched.
        if (toLog >= 0x100000000L) {
            r |= 32;
            toLog >>>= 32;
        }

        if (toLog >= 0x10000) {
            r |= 16;
            toLog >>>= 16;
        }

        if (toLog >= 0x100) {
            r |= 8;
            toLog >>>= 8;
        }

        if (toLog >= 0x10) {
            r |= 4;
            toLog >>>= 4;
        }

        if (toLog >= 0x4) {
            r |= 2;
            toLog >>>= 2;
        }

        if (toLog >= 0x2) r++;
        return r;
    }
}
