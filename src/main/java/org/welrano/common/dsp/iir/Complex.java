package org.welrano.common.dsp.iir;

/**
 * Mutable complex number of the pole/zero design. The operations work in place and return this.
 * A value with an infinite imaginary part stands for the point at infinity.
 */
class Complex
{
    double re;
    double im;

    Complex()
    {
    }

    Complex(double re, double im)
    {
        this.re = re;
        this.im = im;
    }

    Complex(Complex c)
    {
        this(c.re, c.im);
    }

    Complex set(double re, double im)
    {
        this.re = re;
        this.im = im;
        return this;
    }

    Complex setMagPhase(double mag, double phase)
    {
        return set(mag * Math.cos(phase), mag * Math.sin(phase));
    }

    Complex setInfinite()
    {
        return set(0, Double.POSITIVE_INFINITY);
    }

    boolean isInfinite()
    {
        return Double.isInfinite(re) || Double.isInfinite(im);
    }

    double abs()
    {
        return Math.hypot(re, im);
    }

    Complex add(Complex c)
    {
        return set(re + c.re, im + c.im);
    }

    Complex sub(Complex c)
    {
        return set(re - c.re, im - c.im);
    }

    Complex add(double d)
    {
        return set(re + d, im);
    }

    Complex mul(double d)
    {
        return set(re * d, im * d);
    }

    Complex mul(Complex c)
    {
        return set(re * c.re - im * c.im, re * c.im + im * c.re);
    }

    Complex div(Complex c)
    {
        double den = c.re * c.re + c.im * c.im;
        return set((re * c.re + im * c.im) / den, (im * c.re - re * c.im) / den);
    }

    /**
     * 1 / this.
     */
    Complex inv()
    {
        double den = re * re + im * im;
        return set(re / den, -im / den);
    }

    /**
     * Principal square root: the real part is not negative.
     */
    Complex sqrt()
    {
        double r = abs();
        return set(Math.sqrt(Math.max(0, r + re) / 2), Math.copySign(Math.sqrt(Math.max(0, r - re) / 2), im));
    }
}
