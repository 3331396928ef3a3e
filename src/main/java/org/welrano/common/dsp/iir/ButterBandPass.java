/*
 * Butterworth band-pass roots: pole i is prototype pole i / 2 moved into the band, and the zeros
 * alternate between z = -1 (even i) and z = 1 (odd i).
 */
package org.welrano.common.dsp.iir;

class ButterBandPass extends ButterFilterType
{
    ButterBandPass(DFilterFrame dFilterFrame)
    {
        super(dFilterFrame);
    }

    void getPole(int i, Complex c1)
    {
        getBandPassPole(i, c1);
    }

    void getZero(int i, Complex c1)
    {
        getBandPassZero(i, c1);
    }
}
