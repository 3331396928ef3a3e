package ch.tachyon.sonics.effect.timbre.rollers;

/**
 * One second-order IIR section of a Butterworth filter, obtained by the bilinear transform with
 * prewarped edge frequencies. Keeps its own history, so one instance filters one signal.
 */
public class ButterworthEngine {

    private final double b0, b1, b2, a1, a2;

    /* transposed direct form II state */
    private double z1, z2;

    private ButterworthEngine(double b0, double b1, double b2, double a0, double a1, double a2) {
        this.b0 = b0 / a0;
        this.b1 = b1 / a0;
        this.b2 = b2 / a0;
        this.a1 = a1 / a0;
        this.a2 = a2 / a0;
    }

    /**
     * Returns a band-pass whose gain is 1 at the geometric centre and -3 dB at the two edges,
     * rolling off by 6 dB per octave on each side.
     */
    public static ButterworthEngine getBandpassFilter(float sampleRate, float lower, float upper) {
        double wl = Math.tan(Math.PI * lower / sampleRate);
        double wh = Math.tan(Math.PI * upper / sampleRate);
        double bw = wh - wl;
        double w0 = wl * wh;
        // H(s) = bw s / (s^2 + bw s + w0^2), with s = (1 - 1/z) / (1 + 1/z)
        return new ButterworthEngine(bw, 0, -bw, 1 + bw + w0, 2 * w0 - 2, 1 - bw + w0);
    }

    /**
     * Returns a second-order low-pass of quality q at the given cut frequency. A Butterworth
     * low-pass of order 2n cascades n of them with the qualities of {@link #getButterworthQ}.
     */
    static ButterworthEngine getLowpassSection(float sampleRate, float cut, double q) {
        double w = 2 * Math.PI * cut / sampleRate;
        double cos = Math.cos(w);
        double alpha = Math.sin(w) / (2 * q);
        return new ButterworthEngine((1 - cos) / 2, 1 - cos, (1 - cos) / 2, 1 + alpha, -2 * cos, 1 - alpha);
    }

    /**
     * High-pass counterpart of {@link #getLowpassSection}.
     */
    static ButterworthEngine getHighpassSection(float sampleRate, float cut, double q) {
        double w = 2 * Math.PI * cut / sampleRate;
        double cos = Math.cos(w);
        double alpha = Math.sin(w) / (2 * q);
        return new ButterworthEngine((1 + cos) / 2, -(1 + cos), (1 + cos) / 2, 1 + alpha, -2 * cos, 1 - alpha);
    }

    /**
     * Quality of section k of a Butterworth filter made of nbSections second-order sections: its
     * pole pair lies at angle pi (2k + 1) / (4 nbSections) from the real axis.
     */
    static double getButterworthQ(int k, int nbSections) {
        return 1 / (2 * Math.cos(Math.PI * (2 * k + 1) / (4 * nbSections)));
    }

    public float process(float input) {
        double output = b0 * input + z1;
        z1 = b1 * input - a1 * output + z2;
        z2 = b2 * input - a2 * output;
        return (float) output;
    }

    /**
     * Filters the data in place.
     */
    public void processBand(float[] data) {
        for (int i = 0; i < data.length; i++) {
            data[i] = process(data[i]);
        }
    }

    public void clearHistory() {
        z1 = 0;
        z2 = 0;
    }

    /**
     * Flushes a history that has decayed to a subnormal value.
     */
    public void clearDenormal() {
        if (Math.abs(z1) < Float.MIN_NORMAL) {
            z1 = 0;
        }
        if (Math.abs(z2) < Float.MIN_NORMAL) {
            z2 = 0;
        }
    }
}
