/*
 * Keeps ButterBandPass construction but takes each pole and zero from the inherited band-stop
 * routines.
 */
package org.welrano.common.dsp.iir;

class ButterBandStop extends ButterBandPass
{	
	ButterBandStop(DFilterFrame dFilterFrame)
	{
		super(dFilterFrame);
	}

	void getPole(int i, Complex c1)
	{
		getBandStopPole(i, c1);
	}
	
	void getZero(int i, Complex c1)
	{
		getBandStopZero(i, c1);
	}
}
