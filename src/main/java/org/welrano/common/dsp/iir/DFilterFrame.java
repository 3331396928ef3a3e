package org.welrano.common.dsp.iir;

/**
 * One digital IIR filter: its settings, the poles and zeros designed by the PoleFilterType of its
 * family and kind, its frequency response, and the filter itself, run as a cascade of first- and
 * second-order sections.
 */
class DFilterFrame
{
    static final int BUTTERWORTH = 0;
    static final int CHEBYSHEV = 1;
    static final int ELLIPTIC = 2;

    static final int LOW_PASS = 0;
    static final int HIGH_PASS = 1;
    static final int BAND_PASS = 2;
    static final int BAND_STOP = 3;

    /** Order of the prototype; band filters have twice as many poles. */
    final int order;
    /** Cut-off, or lower band edge, in radians per sample. */
    final double w1;
    /** Upper band edge of band filters, in radians per sample. */
    final double w2;
    /** Pass-band ripple in dB (Chebyshev, elliptic). */
    final double ripple;
    /** Stop-band attenuation in dB (elliptic). */
    final double stopBand;

    final Complex[] poles;
    final Complex[] zeros;
    /** Scale that gives the pass band its gain: 1, or the ripple floor where the prototype starts there. */
    final double gain;

    /** Per section: b0, b1, b2, a1, a2 of (b0 + b1 z^-1 + b2 z^-2) / (1 + a1 z^-1 + a2 z^-2). */
    private final double[][] sections;
    /** Per section the two delays of the transposed direct form II. */
    private final double[][] state;

    DFilterFrame(int family, int kind, int order, double w1, double w2, double ripple, double stopBand)
    {
        this.order = order;
        this.w1 = w1;
        this.w2 = w2;
        this.ripple = ripple;
        this.stopBand = stopBand;
        PoleFilterType type = newFilterType(family, kind);
        int count = kind == BAND_PASS || kind == BAND_STOP ? 2 * order : order;
        poles = new Complex[count];
        zeros = new Complex[count];
        for (int i = 0; i < count; i++)
        {
            poles[i] = new Complex();
            type.getPole(i, poles[i]);
            zeros[i] = new Complex();
            type.getZero(i, zeros[i]);
        }

        // Every kind has the prototype's DC at one frequency; an even-order ripple design starts
        // there at the bottom of its ripple.
        double reference;
        if (kind == HIGH_PASS)
        {
            reference = Math.PI;
        }
        else if (kind == BAND_PASS)
        {
            reference = 2 * Math.atan(Math.sqrt(Math.tan(w1 * 0.5) * Math.tan(w2 * 0.5)));
        }
        else
        {
            reference = 0;
        }
        double target = family != BUTTERWORTH && order % 2 == 0 ? Math.pow(10, -ripple / 20) : 1;
        gain = target / rootsResponse(reference);

        double[][] zeroFactors = pairUp(zeros);
        double[][] poleFactors = pairUp(poles);
        sections = new double[poleFactors.length][];
        for (int i = 0; i < sections.length; i++)
        {
            double g = i == 0 ? gain : 1;
            sections[i] = new double[] { g, g * zeroFactors[i][0], g * zeroFactors[i][1], poleFactors[i][0], poleFactors[i][1] };
        }
        state = new double[sections.length][2];
    }

    private PoleFilterType newFilterType(int family, int kind)
    {
        if (family == BUTTERWORTH)
        {
            switch (kind)
            {
            case LOW_PASS:
                return new ButterLowPass(this);
            case HIGH_PASS:
                return new ButterHighPass(this);
            case BAND_PASS:
                return new ButterBandPass(this);
            case BAND_STOP:
                return new ButterBandStop(this);
            }
        }
        else if (family == CHEBYSHEV)
        {
            switch (kind)
            {
            case LOW_PASS:
                return new ChebyLowPass(this);
            case HIGH_PASS:
                return new ChebyHighPass(this);
            case BAND_PASS:
                return new ChebyBandPass(this);
            case BAND_STOP:
                return new ChebyBandStop(this);
            }
        }
        else if (family == ELLIPTIC)
        {
            switch (kind)
            {
            case BAND_PASS:
                return new EllipticBandPass(this);
            case BAND_STOP:
                return new EllipticBandStop(this);
            }
        }
        throw new IllegalArgumentException("No filter of family " + family + " and kind " + kind);
    }

    /**
     * @param w frequency in radians per sample.
     * @return the magnitude of the response at w.
     */
    double response(double w)
    {
        return gain * rootsResponse(w);
    }

    private double rootsResponse(double w)
    {
        Complex z = new Complex().setMagPhase(1, w);
        double result = 1;
        for (int i = 0; i < poles.length; i++)
        {
            result *= new Complex(z).sub(zeros[i]).abs() / new Complex(z).sub(poles[i]).abs();
        }
        return result;
    }

    /**
     * Filters the samples in place; the state goes on from one call to the next.
     */
    void filter(float[] samples, int offset, int length)
    {
        for (int i = offset; i < offset + length; i++)
        {
            double x = samples[i];
            for (int s = 0; s < sections.length; s++)
            {
                double[] c = sections[s];
                double[] d = state[s];
                double y = c[0] * x + d[0];
                d[0] = c[1] * x - c[3] * y + d[1];
                d[1] = c[2] * x - c[4] * y;
                x = y;
            }
            samples[i] = (float) x;
        }
    }

    /**
     * Groups the roots into real factors 1 + c1 z^-1 + c2 z^-2: a complex root with its conjugate,
     * real roots two by two, and a last real one alone (c2 = 0).
     */
    private static double[][] pairUp(Complex[] roots)
    {
        double[][] result = new double[(roots.length + 1) / 2][];
        boolean[] used = new boolean[roots.length];
        int count = 0;
        for (int i = 0; i < roots.length; i++)
        {
            if (used[i])
            {
                continue;
            }
            used[i] = true;
            Complex p = roots[i];
            boolean real = Math.abs(p.im) <= 1e-9 * (1 + Math.abs(p.re));
            int partner = -1;
            double best = Double.MAX_VALUE;
            for (int j = i + 1; j < roots.length; j++)
            {
                Complex q = roots[j];
                if (used[j] || real != Math.abs(q.im) <= 1e-9 * (1 + Math.abs(q.re)))
                {
                    continue;
                }
                double distance = real ? 0 : Math.hypot(q.re - p.re, q.im + p.im);
                if (distance < best)
                {
                    best = distance;
                    partner = j;
                }
                if (real)
                {
                    break;
                }
            }
            if (partner < 0)
            {
                result[count++] = new double[] { -p.re, 0 };
            }
            else
            {
                used[partner] = true;
                Complex q = roots[partner];
                result[count++] = new double[] { -(p.re + q.re), p.re * q.re - p.im * q.im };
            }
        }
        return result;
    }
}
