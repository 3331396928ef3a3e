/*
 * Band-stop variant of EllipticBandPass: poles come from the inherited band-stop routine, zeros
 * are built from elliptic zeros.
 */
package org.welrano.common.dsp.iir;

class EllipticBandStop extends EllipticBandPass
{	
	EllipticBandStop(DFilterFrame dFilterFrame)
	{
		super(dFilterFrame);
	}
	
	void getPole(int i, Complex c1)
	{
		getBandStopPole(i, c1);
	}
	
	void getZero(int i, Complex c1)
	{
	        // Elliptic zero, then transformed to band stop
	        getEllipticZero(i / 2, c1, Math.PI / 2.0);
	        // Because of i / 2, indices 2k and 2k+1 start from the same elliptic zero; the full i
	        // is passed on here.
	        bandStopXform(i, c1);
	}
}
