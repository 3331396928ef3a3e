package org.welrano.common.dsp.iir;

import java.util.Arrays;

/**
 * Elliptic band-pass: equal ripple in the pass band and in the stop band. The prototype (pass-band
 * edge 1, stop-band edge 1 / k) is built from Jacobi elliptic functions, which are computed with
 * the descending Landen transformation: sn(u K, k) is sin(u pi / 2) once the modulus has gone to
 * 0, carried back up step by step.
 */
class EllipticBandPass extends PoleFilterType
{
    /** Modulus of the prototype. */
    double k;
    /** Landen sequence of k. */
    private double[] landen;
    /** Imaginary shift of the pole arguments, set by the pass-band ripple. */
    private double v0;

    EllipticBandPass(DFilterFrame dFilterFrame)
    {
        super(dFilterFrame);
        double ep = Math.sqrt(Math.pow(10, dFilterFrame.ripple / 10) - 1);
        double es = Math.sqrt(Math.pow(10, dFilterFrame.stopBand / 10) - 1);
        double k1 = ep / es;
        // Degree equation: the complementary modulus of k from that of k1.
        double k1p = Math.sqrt(1 - k1 * k1);
        double[] landen1p = landen(k1p);
        double kp = Math.pow(k1p, n);
        for (int i = 0; i < n / 2; i++)
        {
            double sn = sne((2 * i + 1.0) / n, landen1p);
            kp *= sn * sn * sn * sn;
        }
        k = Math.sqrt(1 - kp * kp);
        landen = landen(k);
        // v0 solves sn(j v0 n K1, k1) = j / ep: ascending Landen steps stay on the imaginary axis.
        double y = 1 / ep;
        double previous = k1;
        for (double kn : landen(k1))
        {
            y = y / (1 + Math.sqrt(1 + previous * previous * y * y)) * 2 / (1 + kn);
            previous = kn;
        }
        v0 = 2 / Math.PI * Math.log(y + Math.sqrt(y * y + 1)) / n;
    }

    void getPole(int i, Complex c1)
    {
        getBandPassPole(i, c1);
    }

    void getZero(int i, Complex c1)
    {
        getEllipticZero(i / 2, c1, Math.PI / 2.0);
        bandPassXform(i, c1);
    }

    /**
     * Prototype pole i: pairs j cd((u - j v0) K, k) with u = (2 p + 1) / n for pair p = i / 2, odd
     * i giving the conjugate; for an odd order the last one is the real pole j sn(j v0 K, k).
     */
    void getSPole(int i, Complex c1, double wc)
    {
        double r = Math.tan(wc * 0.5);
        if (i == n - 1 && n % 2 != 0)
        {
            double y = Math.sinh(v0 * Math.PI / 2);
            for (int m = landen.length - 1; m >= 0; m--)
            {
                y = (1 + landen[m]) * y / (1 - landen[m] * y * y);
            }
            c1.set(-r * y, 0);
        }
        else
        {
            double a = (2 * (i / 2) + 1.0) / n * Math.PI / 2;
            double b = v0 * Math.PI / 2;
            Complex w = new Complex(Math.cos(a) * Math.cosh(b), Math.sin(a) * Math.sinh(b));
            for (int m = landen.length - 1; m >= 0; m--)
            {
                Complex den = new Complex(w).mul(w).mul(landen[m]).add(1);
                w.mul(1 + landen[m]).div(den);
            }
            c1.set(-r * w.im, i % 2 == 0 ? r * w.re : -r * w.re);
        }
    }

    /**
     * Prototype zero i: pairs j / (k cd(u K, k)) on the imaginary axis past the stop-band edge, as
     * the poles are paired; for an odd order the last one is at infinity.
     */
    void getEllipticZero(int i, Complex c1, double wc)
    {
        if (i == n - 1 && n % 2 != 0)
        {
            c1.setInfinite();
        }
        else
        {
            double zeta = sne(1 - (2 * (i / 2) + 1.0) / n, landen);
            double x = Math.tan(wc * 0.5) / (k * zeta);
            c1.set(0, i % 2 == 0 ? x : -x);
        }
    }

    /**
     * The moduli k_1, k_2, ... of the descending Landen transformation, down to one below 1e-16.
     */
    static double[] landen(double k)
    {
        double[] result = new double[64];
        int m = 0;
        while (k > 1e-16 && m < result.length)
        {
            k = k / (1 + Math.sqrt(1 - k * k));
            k *= k;
            result[m++] = k;
        }
        return Arrays.copyOf(result, m);
    }

    /**
     * sn(u K, k) from the Landen sequence of k; cd(u K, k) is sn((1 - u) K, k).
     */
    static double sne(double u, double[] landen)
    {
        double w = Math.sin(u * Math.PI / 2);
        for (int m = landen.length - 1; m >= 0; m--)
        {
            w = (1 + landen[m]) * w / (1 + landen[m] * w * w);
        }
        return w;
    }
}
