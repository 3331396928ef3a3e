package org.welrano.common.dsp.iir;

/**
 * Chebyshev (type I) prototype: equal ripple in the pass band, whose edge is the cut-off.
 */
abstract class ChebyFilterType extends PoleFilterType
{
    /** Pass-band ripple factor: the gain at the edge is 1 / sqrt(1 + eps^2). */
    double eps;

    ChebyFilterType(DFilterFrame dFilterFrame)
    {
        super(dFilterFrame);
        eps = Math.sqrt(Math.pow(10, dFilterFrame.ripple / 10) - 1);
    }

    void getSPole(int i, Complex c1, double wc)
    {
        // The Butterworth angles, on an ellipse instead of the circle.
        double theta = Math.PI / 2.0 + (2 * i + 1) * Math.PI / (2 * n);
        double x = 1 / eps;
        double a = Math.log(x + Math.sqrt(x * x + 1)) / n;
        double r = Math.tan(wc * 0.5);
        c1.set(r * Math.sinh(a) * Math.cos(theta), r * Math.cosh(a) * Math.sin(theta));
    }
}
