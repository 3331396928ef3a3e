/*
 * Butterworth low-pass roots: the prototype poles are scaled to the cut-off and bilinear-mapped,
 * and every zero sits at z = -sign.
 */
package org.welrano.common.dsp.iir;

class ButterLowPass extends ButterFilterType
{
    ButterLowPass(DFilterFrame frame)
    {
        super(frame);
    }

    void getPole(int i, Complex c1)
    {
        getLowPassPole(i, c1);
    }

    void getZero(int i, Complex c1)
    {
        getLowPassZero(i, c1);
    }
}
