package org.welrano.common.dsp.iir;

/**
 * Pole/zero design of a digital IIR filter from an analog low-pass prototype. The subclass gives
 * the prototype poles (getSPole); they are moved to the wanted band and mapped to the z-plane by
 * the bilinear transform z = (1 + s) / (1 - s), under which the digital frequency w falls on the
 * analog frequency tan(w / 2).
 * <p>
 * Low- and high-pass filters have order n poles and zeros, band filters 2 * n: index i of a band
 * filter takes prototype root i / 2, and i % 2 tells which of the two roots it gives.
 */
abstract class PoleFilterType
{
    /** Order of the prototype. */
    int n;
    /** 1, or -1 to mirror the low-pass design into a high-pass one by z -> -z. */
    int sign = 1;
    /** Cut-off, or lower band edge, in radians per sample. */
    double w1;
    /** Upper band edge of band filters, in radians per sample. */
    double w2;

    PoleFilterType(DFilterFrame dFilterFrame)
    {
        n = dFilterFrame.order;
        w1 = dFilterFrame.w1;
        w2 = dFilterFrame.w2;
    }

    /**
     * Prototype pole i (0 <= i < n), scaled so that the cut-off falls on wc once bilinear-mapped;
     * wc = pi / 2 gives the prototype with cut-off 1.
     */
    abstract void getSPole(int i, Complex c1, double wc);

    /** Digital pole i. */
    abstract void getPole(int i, Complex c1);

    /** Digital zero i. */
    abstract void getZero(int i, Complex c1);

    void getLowPassPole(int i, Complex c1)
    {
        // z -> -z moves the cut-off from w to pi - w, so the high-pass is the low-pass at pi - w1.
        getSPole(i, c1, sign > 0 ? w1 : Math.PI - w1);
        bilinear(c1);
        c1.mul(sign);
    }

    void getLowPassZero(int i, Complex c1)
    {
        // The prototype has all its zeros at infinity, z = -1; mirrored to z = 1.
        c1.set(-sign, 0);
    }

    void getBandPassPole(int i, Complex c1)
    {
        getSPole(i / 2, c1, Math.PI / 2.0);
        bandPassXform(i, c1);
    }

    void getBandPassZero(int i, Complex c1)
    {
        c1.setInfinite();
        bandPassXform(i, c1);
    }

    void getBandStopPole(int i, Complex c1)
    {
        getSPole(i / 2, c1, Math.PI / 2.0);
        bandStopXform(i, c1);
    }

    void getBandStopZero(int i, Complex c1)
    {
        c1.setInfinite();
        bandStopXform(i, c1);
    }

    /**
     * Maps a root of the prototype with cut-off 1 to root i of the digital band-pass:
     * s_p = (s^2 + w0^2) / (B s), with B the width and w0^2 the product of the prewarped edges.
     */
    void bandPassXform(int i, Complex c1)
    {
        double o1 = Math.tan(w1 * 0.5);
        double o2 = Math.tan(w2 * 0.5);
        if (c1.isInfinite())
        {
            // A root at infinity gives s = infinity and s = 0.
            if (i % 2 != 0)
            {
                c1.set(0, 0);
            }
        }
        else
        {
            // s^2 - B s_p s + w0^2 = 0
            c1.mul(o2 - o1);
            quadraticRoot(i, c1, o1 * o2);
        }
        bilinear(c1);
    }

    /**
     * Maps a root of the prototype with cut-off 1 to root i of the digital band-stop:
     * s_p = B s / (s^2 + w0^2); a root at infinity goes to s = +/- j w0, the notch.
     */
    void bandStopXform(int i, Complex c1)
    {
        double o1 = Math.tan(w1 * 0.5);
        double o2 = Math.tan(w2 * 0.5);
        // s^2 - (B / s_p) s + w0^2 = 0
        if (c1.isInfinite())
        {
            c1.set(0, 0);
        }
        else
        {
            c1.inv().mul(o2 - o1);
        }
        quadraticRoot(i, c1, o1 * o2);
        bilinear(c1);
    }

    /**
     * Replaces b by a root of s^2 - b s + c = 0: for even i the larger one, for odd i the other,
     * got from the product of the roots so that it does not suffer from cancellation.
     */
    private static void quadraticRoot(int i, Complex b, double c)
    {
        Complex d = new Complex(b).mul(b).add(-4 * c).sqrt();
        if (b.re * d.re + b.im * d.im < 0)
        {
            d.mul(-1);
        }
        b.add(d).mul(0.5);
        if (i % 2 != 0)
        {
            b.inv().mul(c);
        }
    }

    /**
     * z = (1 + s) / (1 - s); infinity goes to z = -1.
     */
    static void bilinear(Complex c1)
    {
        if (c1.isInfinite())
        {
            c1.set(-1, 0);
        }
        else
        {
            Complex den = new Complex(1 - c1.re, -c1.im);
            c1.add(1).div(den);
        }
    }
}
