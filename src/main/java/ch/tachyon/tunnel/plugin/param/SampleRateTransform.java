/*
 * Converts parameter values by multiplying by the sample rate from the IProcessingInfo, and
 * divides by it on the way back. Only Float and Double are handled; any other Number type throws
 * UnsupportedOperationException.
 */
package ch.tachyon.tunnel.plugin.param;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

public class SampleRateTransform implements IParameterTransform {

    @Override
    @SuppressWarnings("unchecked")
    public <E extends Number> E transform(E input, IProcessingInfo info) {
        // For example, 0.5 at 44100 Hz becomes 22050.
        if (input instanceof Float) return (E)Float.valueOf(input.floatValue() * info.getSampleRate());
        if (input instanceof Double) return (E)Double.valueOf(input.doubleValue() * info.getSampleRate());
        throw new UnsupportedOperationException("Number class not supported: "+input.getClass());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends Number> E untransform(E input, IProcessingInfo info) {
        // A sample rate of 0 makes this floating-point division return Infinity or NaN rather than
        // throw.
        if (input instanceof Float) return (E)Float.valueOf(input.floatValue() / info.getSampleRate());
        if (input instanceof Double) return (E)Double.valueOf(input.doubleValue() / info.getSampleRate());
        throw new UnsupportedOperationException("Number class not supported: "+input.getClass());
    }
}
