package ch.tachyon.tunnel.engine.utils;

/**
 * A {@link Rebufferizer} for several channels at once: variable-length chunks in, fixed-length
 * chunks out, one array per channel.
 */
public class McRebufferizer {

    private final Rebufferizer[] channels;
    private final float[][] fixed;

    public McRebufferizer(int nbChannels, int maxInputSize, int targetOutputSize) {
        channels = new Rebufferizer[nbChannels];
        for (int c = 0; c < nbChannels; c++) {
            channels[c] = new Rebufferizer(maxInputSize, targetOutputSize);
        }
        fixed = new float[nbChannels][];
    }

    public void submitVariable(float[][] input) {
        for (int c = 0; c < channels.length; c++) {
            channels[c].submitVariable(input[c]);
        }
    }

    /**
     * Returns the next fixed chunk, or {@code null} until one is complete. The same arrays are
     * returned on every call.
     */
    public float[][] retrieveFixed() {
        // All channels get the same amounts, so they fill up together.
        for (int c = 0; c < channels.length; c++) {
            fixed[c] = channels[c].retrieveFixed();
            if (fixed[c] == null) {
                return null;
            }
        }
        return fixed;
    }

    public void submitFixed(float[][] input) {
        for (int c = 0; c < channels.length; c++) {
            channels[c].submitFixed(input[c]);
        }
    }

    public void retrieveVariable(float[][] target) {
        for (int c = 0; c < channels.length; c++) {
            channels[c].retrieveVariable(target[c]);
        }
    }

    public int getLatency() {
        return channels[0].getLatency();
    }

    public int getTargetSize() {
        return channels[0].getTargetSize();
    }
}
